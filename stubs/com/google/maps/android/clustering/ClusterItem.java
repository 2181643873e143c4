// Stand-in for the Google Maps Android utility library (android-maps-utils), old 0.4 API as the app
// calls it (ClusterManager.onCameraChange, MarkerManager.Collection.setOnInfoWindowAdapter).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/** Something with a place on the map that may be grouped with its neighbours. */
public interface ClusterItem {
    LatLng getPosition();

    /** The title its marker gets by default, or null. */
    String getTitle();

    /** The snippet its marker gets by default, or null. */
    String getSnippet();
}
