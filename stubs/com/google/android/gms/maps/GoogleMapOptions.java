// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps;

import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** How a new map starts: its camera and map type. Setters return this, for chaining. */
public final class GoogleMapOptions {
    private CameraPosition camera;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }

    /** Kept in fragment arguments, so a recreated map fragment starts the same way. */
    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("mapType", mapType);
        if (camera != null) {
            putCamera(bundle, camera);
        }
        return bundle;
    }

    static GoogleMapOptions fromBundle(Bundle bundle) {
        GoogleMapOptions options = new GoogleMapOptions();
        if (bundle != null) {
            options.mapType = bundle.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
            options.camera = getCamera(bundle);
        }
        return options;
    }

    static void putCamera(Bundle bundle, CameraPosition camera) {
        bundle.putDouble("camera.lat", camera.target.latitude);
        bundle.putDouble("camera.lng", camera.target.longitude);
        bundle.putFloat("camera.zoom", camera.zoom);
        bundle.putFloat("camera.tilt", camera.tilt);
        bundle.putFloat("camera.bearing", camera.bearing);
    }

    static CameraPosition getCamera(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("camera.lat")) {
            return null;
        }
        return new CameraPosition(new LatLng(bundle.getDouble("camera.lat"), bundle.getDouble("camera.lng")),
                bundle.getFloat("camera.zoom"), bundle.getFloat("camera.tilt"), bundle.getFloat("camera.bearing"));
    }
}
