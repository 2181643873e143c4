// Stand-in for the Google Maps Android utility library (android-maps-utils), old 0.4 API as the app
// calls it (ClusterManager.onCameraChange, MarkerManager.Collection.setOnInfoWindowAdapter).
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

/** Groups items into clusters for a zoom level. */
public interface Algorithm<T extends ClusterItem> {
    void addItem(T item);

    void addItems(Collection<T> items);

    void clearItems();

    Set<? extends Cluster<T>> getClusters(double zoom);

    Collection<T> getItems();
}
