// Stand-in for the Google Maps Android utility library (android-maps-utils), old 0.4 API as the app
// calls it (ClusterManager.onCameraChange, MarkerManager.Collection.setOnInfoWindowAdapter).
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

/** Draws clusters on the map for a ClusterManager. */
public interface ClusterRenderer<T extends ClusterItem> {
    /** The clusters to show now; whatever was shown before and is not among them goes. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /** The renderer is now the manager's. */
    void onAdd();

    /** The renderer is no longer the manager's: it takes its markers off the map. */
    void onRemove();
}
