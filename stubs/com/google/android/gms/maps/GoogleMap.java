// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.ShapeHost;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map of one {@link MapView}. It keeps the camera, map type, style, padding, markers,
 * polygons, tile and ground overlays and listeners; the view draws them and turns touches into
 * clicks and camera moves. Each camera move tells the move-started listener at once and the
 * idle listener once the move is over (posted on the main thread); the map also reports idle
 * once when it first shows.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings;
    private final Runnable idle = this::dispatchIdle;

    private CameraPosition camera;
    private int mapType;
    private MapStyleOptions style;
    final int[] padding = new int[4];

    // Drawn in insertion order within equal z-index; each maps the object to its state.
    final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    final Map<Polygon, PolygonOptions> polygons = new LinkedHashMap<>();
    final Map<TileOverlay, TileOverlayOptions> tileOverlays = new LinkedHashMap<>();
    final Map<GroundOverlay, GroundOverlayOptions> groundOverlays = new LinkedHashMap<>();

    Marker infoWindowMarker;
    View infoWindowView;

    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnPolygonClickListener onPolygonClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private boolean myLocationEnabled;
    Location myLocation;
    private LocationListener locationListener;

    private final ShapeHost host = new ShapeHost() {
        @Override
        public void onShapeChanged() {
            view.invalidate();
        }

        @Override
        public void onShapeRemoved(Object shape) {
            if (shape == infoWindowMarker) {
                closeInfoWindow();
            }
            if (markers.remove(shape) == null && polygons.remove(shape) == null
                    && groundOverlays.remove(shape) == null && tileOverlays.remove(shape) != null) {
                view.forgetTiles((TileOverlay) shape);
            }
            view.invalidate();
        }

        @Override
        public void onInfoWindow(Marker marker, boolean show) {
            if (show) {
                openInfoWindow(marker);
            } else if (marker == infoWindowMarker) {
                closeInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    };

    GoogleMap(MapView view, GoogleMapOptions options) {
        this.view = view;
        this.uiSettings = new UiSettings();
        CameraPosition start = options.getCamera();
        this.camera = clamp(start != null ? start : new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f));
        this.mapType = options.getMapType();
    }

    // ----- camera -----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.apply(camera, density()), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        // Unlike the Maps SDK, which animates the camera over time, this stub jumps at once, just
        // as moveCamera does.
        moveTo(update.apply(camera, density()), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Moves the camera: the move-started listener hears now, the idle listener once it is over. */
    void moveTo(CameraPosition position, int reason) {
        startMove(reason);
        camera = clamp(position);
        view.invalidate();
        endMove();
    }

    void startMove(int reason) {
        mainHandler.removeCallbacks(idle);
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    /** A gesture moves the camera step by step between startMove and endMove. */
    void setCameraDuringGesture(CameraPosition position) {
        camera = clamp(position);
        view.invalidate();
    }

    void endMove() {
        mainHandler.removeCallbacks(idle);
        mainHandler.post(idle);
    }

    private void dispatchIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    private static CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        return zoom == position.zoom ? position : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding, density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ----- look -----

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** Sets or clears (null) the style; false when the style is not a JSON array of rules. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        this.style = style;
        view.invalidate();
        return true;
    }

    MapStyleOptions getMapStyle() {
        return style;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.invalidate();
    }

    // ----- shapes -----

    public Marker addMarker(MarkerOptions options) {
        MarkerOptions state = new MarkerOptions()
                .position(options.getPosition())
                .title(options.getTitle())
                .snippet(options.getSnippet())
                .icon(options.getIcon())
                .anchor(options.getAnchorU(), options.getAnchorV())
                .infoWindowAnchor(options.getInfoWindowAnchorU(), options.getInfoWindowAnchorV())
                .visible(options.isVisible())
                .zIndex(options.getZIndex());
        Marker marker = new Marker(state, host);
        markers.put(marker, state);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        PolygonOptions state = new PolygonOptions()
                .fillColor(options.getFillColor())
                .strokeColor(options.getStrokeColor())
                .strokeWidth(options.getStrokeWidth())
                .clickable(options.isClickable())
                .visible(options.isVisible())
                .zIndex(options.getZIndex());
        for (LatLng point : options.getPoints()) {
            state.add(point);
        }
        Polygon polygon = new Polygon(state, host);
        polygons.put(polygon, state);
        view.invalidate();
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("TileProvider must be specified.");
        }
        TileOverlayOptions state = new TileOverlayOptions()
                .tileProvider(options.getTileProvider())
                .transparency(options.getTransparency())
                .zIndex(options.getZIndex())
                .visible(options.isVisible())
                .fadeIn(options.getFadeIn());
        TileOverlay overlay = new TileOverlay(state, host);
        tileOverlays.put(overlay, state);
        view.invalidate();
        return overlay;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        if (options.getImage() == null) {
            throw new IllegalArgumentException("Options doesn't specify an image");
        }
        if (options.getBounds() == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        GroundOverlayOptions state = new GroundOverlayOptions()
                .image(options.getImage())
                .positionFromBounds(options.getBounds())
                .transparency(options.getTransparency())
                .zIndex(options.getZIndex());
        GroundOverlay overlay = new GroundOverlay(state, host);
        groundOverlays.put(overlay, state);
        view.invalidate();
        return overlay;
    }

    /** Removes every marker, polygon and overlay. */
    public void clear() {
        closeInfoWindow();
        markers.clear();
        polygons.clear();
        for (TileOverlay overlay : tileOverlays.keySet()) {
            view.forgetTiles(overlay);
        }
        tileOverlays.clear();
        groundOverlays.clear();
        view.invalidate();
    }

    // ----- info windows -----

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    void openInfoWindow(Marker marker) {
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                View inner = infoWindowAdapter.getInfoContents(marker);
                if (inner != null) {
                    content = view.frameInfoContents(inner);
                }
            }
        }
        if (content == null && marker.getTitle() != null) {
            content = view.defaultInfoWindow(marker.getTitle(), marker.getSnippet());
        }
        infoWindowMarker = content == null ? null : marker;
        infoWindowView = content;
        view.invalidate();
    }

    void closeInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
        view.invalidate();
    }

    // ----- listeners -----

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    /**
     * A tap on a marker: its listener may consume it; otherwise the map opens the marker's info
     * window and brings the marker to the centre.
     */
    void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        openInfoWindow(marker);
        moveTo(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing),
                OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }

    void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on a clickable polygon; false when nobody listens, so the tap goes to the map. */
    boolean clickPolygon(Polygon polygon) {
        if (onPolygonClickListener == null) {
            return false;
        }
        onPolygonClickListener.onPolygonClick(polygon);
        return true;
    }

    /** A tap on the map itself closes an open info window, then tells the listener. */
    void clickMap(LatLng point) {
        if (infoWindowMarker != null) {
            closeInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    // ----- my location -----

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Shows the device's location and follows its changes; needs a location permission. */
    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        Context context = view.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            myLocationEnabled = false;
            stopLocationUpdates();
            myLocation = null;
            view.invalidate();
            return;
        }
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = true;
        if (manager == null) {
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateMyLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Location best = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.getAllProviders().contains(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // That provider cannot be used; the other may.
            }
        }
        if (best != null) {
            Location first = best;
            mainHandler.post(() -> {
                if (myLocationEnabled && myLocation == null) {
                    updateMyLocation(first);
                }
            });
        }
    }

    /** The last location of the device, or null when unknown or the layer is off. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    private void updateMyLocation(Location location) {
        myLocation = location;
        view.invalidate();
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    void stopLocationUpdates() {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && locationListener != null) {
            manager.removeUpdates(locationListener);
        }
        locationListener = null;
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
