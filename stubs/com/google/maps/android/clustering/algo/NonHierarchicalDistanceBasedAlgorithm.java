// Stand-in for the Google Maps Android utility library (android-maps-utils), old 0.4 API as the app
// calls it (ClusterManager.onCameraChange, MarkerManager.Collection.setOnInfoWindowAdapter).
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes each item not yet placed, in the order added, and makes a cluster at it of all items
 * within 100 dp (a box that size around it) at the given zoom; an item near several clusters
 * joins the nearest. Distances are measured in the web-mercator plane.
 */
public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    public static final int MAX_DISTANCE_AT_ZOOM = 100;

    private final List<T> items = new ArrayList<>();

    @Override
    public synchronized void addItem(T item) {
        items.add(item);
    }

    @Override
    public synchronized void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    @Override
    public synchronized void clearItems() {
        items.clear();
    }

    @Override
    public synchronized Collection<T> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public synchronized Set<? extends Cluster<T>> getClusters(double zoom) {
        int discreteZoom = (int) zoom;
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2, discreteZoom) / 256;
        double half = span / 2;
        int n = items.size();
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = items.get(i).getPosition().longitude / 360 + 0.5;
            double sin = Math.sin(Math.toRadians(items.get(i).getPosition().latitude));
            y[i] = 0.5 * Math.log((1 + sin) / (1 - sin)) / -(2 * Math.PI) + 0.5;
        }
        Set<Integer> visited = new HashSet<>();
        Map<Integer, Double> distanceToCluster = new HashMap<>();
        Map<Integer, StaticCluster<T>> itemToCluster = new HashMap<>();
        Set<StaticCluster<T>> results = new LinkedHashSet<>();
        for (int candidate = 0; candidate < n; candidate++) {
            if (visited.contains(candidate)) {
                continue;
            }
            List<Integer> near = new ArrayList<>();
            for (int other = 0; other < n; other++) {
                if (Math.abs(x[other] - x[candidate]) <= half && Math.abs(y[other] - y[candidate]) <= half) {
                    near.add(other);
                }
            }
            // Even an item with no neighbour in range gets a fresh one-item StaticCluster here,
            // whereas the library hands back that item's own cluster object in that case.
            StaticCluster<T> cluster = new StaticCluster<>(items.get(candidate).getPosition());
            results.add(cluster);
            for (int member : near) {
                double dx = x[member] - x[candidate];
                double dy = y[member] - y[candidate];
                double distance = dx * dx + dy * dy;
                Double existing = distanceToCluster.get(member);
                if (existing != null) {
                    if (existing < distance) {
                        continue;
                    }
                    itemToCluster.get(member).remove(items.get(member));
                }
                distanceToCluster.put(member, distance);
                cluster.add(items.get(member));
                itemToCluster.put(member, cluster);
            }
            visited.addAll(near);
        }
        return Collections.unmodifiableSet(results);
    }
}
