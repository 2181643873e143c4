// Stand-in for the Google Maps Android utility library (android-maps-utils), old 0.4 API as the app
// calls it (ClusterManager.onCameraChange, MarkerManager.Collection.setOnInfoWindowAdapter).
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Draws each cluster either as one marker with a count bubble (when
 * {@link #shouldRenderAsCluster} says so) or as one marker per item, going through the
 * overridable hooks. Markers that still show the same item or group are kept; the rest go.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private static final int MIN_CLUSTER_SIZE = 4;
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final GoogleMap map;
    private final ClusterManager<T> clusterManager;
    private final float density;
    private Map<T, Marker> itemMarkers = new HashMap<>();
    private Map<Set<T>, Marker> clusterMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.clusterManager = clusterManager;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Empty here, so no marker click listeners are set on the manager's collections; the library's
     * renderer hooks them up in onAdd so that cluster and item clicks reach their listeners.
     */
    @Override
    public void onAdd() {
    }

    @Override
    public void onRemove() {
        for (Marker marker : itemMarkers.values()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        for (Marker marker : clusterMarkers.values()) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        itemMarkers = new HashMap<>();
        clusterMarkers = new HashMap<>();
    }

    /**
     * Runs at once on the calling thread and swaps markers without animation, whereas the
     * library's renderer works out the change in the background and animates markers between
     * cluster and item positions.
     */
    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        float zoom = map.getCameraPosition().zoom;
        Map<T, Marker> newItemMarkers = new HashMap<>();
        Map<Set<T>, Marker> newClusterMarkers = new HashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() == 0) {
                continue;
            }
            if (shouldRenderAsCluster(cluster, zoom)) {
                Set<T> key = new HashSet<>(cluster.getItems());
                Marker marker = clusterMarkers.remove(key);
                if (marker == null) {
                    MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                    onBeforeClusterRendered(cluster, options);
                    marker = clusterManager.getClusterMarkerCollection().addMarker(options);
                }
                newClusterMarkers.put(key, marker);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = itemMarkers.remove(item);
                    if (marker == null) {
                        MarkerOptions options = new MarkerOptions().position(item.getPosition());
                        onBeforeClusterItemRendered(item, options);
                        marker = clusterManager.getMarkerCollection().addMarker(options);
                    }
                    newItemMarkers.put(item, marker);
                }
            }
        }
        for (Marker stale : itemMarkers.values()) {
            clusterManager.getMarkerCollection().remove(stale);
        }
        for (Marker stale : clusterMarkers.values()) {
            clusterManager.getClusterMarkerCollection().remove(stale);
        }
        itemMarkers = newItemMarkers;
        clusterMarkers = newClusterMarkers;
    }

    /** Whether the cluster shows as one marker at this zoom; by default, more than four items. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster, float zoom) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    /** Dresses an item's marker before it is added; by default with the item's title and snippet. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    /** Gives a cluster's marker a round bubble with the item count (rounded down to a bucket). */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        // Draws a new bubble bitmap on every call, whereas the library builds the icon with its
        // icon generator and caches one per bucket.
        int bucket = getBucket(cluster);
        String text = bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bubble(text, getColor(bucket))))
                .anchor(0.5f, 0.5f);
    }

    protected int getBucket(Cluster<T> cluster) {
        int size = cluster.getSize();
        if (size <= BUCKETS[0]) {
            return size;
        }
        for (int i = 0; i < BUCKETS.length - 1; i++) {
            if (size < BUCKETS[i + 1]) {
                return BUCKETS[i];
            }
        }
        return BUCKETS[BUCKETS.length - 1];
    }

    /** Bigger groups get redder bubbles. */
    protected int getColor(int clusterSize) {
        float hueRange = 220;
        float sizeRange = 300;
        float size = Math.min(clusterSize, sizeRange);
        float hue = (sizeRange - size) * (sizeRange - size) / (sizeRange * sizeRange) * hueRange;
        return Color.HSVToColor(new float[] {hue, 1f, .6f});
    }

    private Bitmap bubble(String text, int color) {
        int size = Math.round(40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x80ffffff);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3 * density, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }
}
