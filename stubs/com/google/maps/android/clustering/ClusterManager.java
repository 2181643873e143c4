// Stand-in for the Google Maps Android utility library (android-maps-utils), old 0.4 API as the app
// calls it (ClusterManager.onCameraChange, MarkerManager.Collection.setOnInfoWindowAdapter).
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Keeps the items, groups them with its algorithm at the camera's zoom and has its renderer
 * draw the groups. Items show after {@link #cluster()}; a camera change at a new zoom
 * re-clusters.
 */
public class ClusterManager<T extends ClusterItem> {
    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Algorithm<T> algorithm;
    private ClusterRenderer<T> renderer;
    private CameraPosition previousCameraPosition;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.markerManager = new MarkerManager(map);
        this.clusterMarkers = markerManager.newCollection();
        this.markers = markerManager.newCollection();
        this.algorithm = new PreCachingAlgorithmDecorator<T>(new NonHierarchicalDistanceBasedAlgorithm<T>());
        this.renderer = new DefaultClusterRenderer<T>(context, map, this);
        this.renderer.onAdd();
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public void setRenderer(ClusterRenderer<T> view) {
        renderer.onRemove();
        renderer = view;
        renderer.onAdd();
        cluster();
    }

    /** Uses another algorithm, keeping the items, and clusters again. */
    public void setAlgorithm(Algorithm<T> algorithm) {
        synchronized (this) {
            algorithm.addItems(this.algorithm.getItems());
            this.algorithm = algorithm;
        }
        cluster();
    }

    public synchronized void clearItems() {
        algorithm.clearItems();
    }

    public synchronized void addItem(T item) {
        algorithm.addItem(item);
    }

    /** Groups the items at the current zoom and draws them, on the main thread. */
    public void cluster() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::cluster);
            return;
        }
        float zoom = map.getCameraPosition().zoom;
        java.util.Set<? extends Cluster<T>> clusters;
        synchronized (this) {
            clusters = algorithm.getClusters(zoom);
        }
        renderer.onClustersChanged(clusters);
    }

    /** The camera moved: clusters change only when the zoom did. */
    public void onCameraChange(CameraPosition cameraPosition) {
        if (previousCameraPosition != null && previousCameraPosition.zoom == cameraPosition.zoom) {
            return;
        }
        previousCameraPosition = map.getCameraPosition();
        cluster();
    }

    /** Whether the cluster manager took the click; nothing here listens for clicks, so false. */
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
