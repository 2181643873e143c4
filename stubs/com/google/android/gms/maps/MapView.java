// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A view showing a {@link GoogleMap}: a plain background for the map type (no base map is
 * fetched), then the tile overlays, ground overlays, polygons, markers, the info window and the
 * my-location dot. Taps click markers, info windows, polygons or the map; drags, double taps and
 * pinches move the camera as the UI settings allow.
 */
public class MapView extends FrameLayout {
    private static final ExecutorService TILE_LOADER = Executors.newFixedThreadPool(2);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Map<TileOverlay, LruCache<String, Bitmap>> tiles = new IdentityHashMap<>();
    private final Set<String> loadingTiles = Collections.synchronizedSet(new HashSet<>());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;

    private boolean readyDelivered;
    private boolean settled;
    private boolean moving;
    private Bitmap defaultMarker;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, new GoogleMapOptions());
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, null, 0, options);
    }

    private MapView(Context context, AttributeSet attrs, int defStyle, GoogleMapOptions options) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        map = new GoogleMap(this, options);
        gestures = new GestureDetector(context, new GestureListener());
        scaleGestures = new ScaleGestureDetector(context, new ScaleListener());
    }

    // ----- lifecycle, forwarded by the host -----

    public void onCreate(Bundle savedInstanceState) {
        CameraPosition saved = savedInstanceState == null ? null
                : GoogleMapOptions.getCamera(savedInstanceState.getBundle("MapViewState"));
        if (saved != null) {
            map.setCameraDuringGesture(saved);
        }
    }

    /**
     * An empty body in this stub, as is onPause below; the SDK's MapView uses both to resume and
     * pause its map, so the host must forward them.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.stopLocationUpdates();
        tiles.clear();
    }

    public void onLowMemory() {
        for (LruCache<String, Bitmap> cache : tiles.values()) {
            cache.evictAll();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        GoogleMapOptions.putCamera(state, map.getCameraPosition());
        outState.putBundle("MapViewState", state);
    }

    /** Hands the map to the callback on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        mainHandler.post(this::deliverMap);
    }

    private void deliverMap() {
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
        readyDelivered = true;
        settleOnce();
    }

    /** The map reports its first idle camera once it is ready and has a size. */
    private void settleOnce() {
        if (!settled && readyDelivered && getWidth() > 0 && getHeight() > 0) {
            settled = true;
            map.endMove();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        settleOnce();
    }

    // ----- drawing -----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A flat colour stands where the SDK draws its base map. With a style on a normal map, the
        // last colour the style gives to all geometry or landscape geometry wins, and no other
        // styled feature is drawn, whereas the SDK styles every feature.
        canvas.drawColor(backgroundColor());
        Projection projection = map.getProjection();
        drawTiles(canvas, projection);
        drawGroundOverlays(canvas, projection);
        drawPolygons(canvas, projection);
        drawMarkers(canvas, projection);
        drawMyLocation(canvas, projection);
        drawInfoWindow(canvas, projection);
    }

    private int backgroundColor() {
        Integer styled = styledLandColor();
        if (styled != null) {
            return styled;
        }
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_NONE:
                return 0xffeeeeee;
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                return 0xff2b3a2e;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return 0xffdde8c8;
            default:
                return 0xfff2efe9;
        }
    }

    /** The colour the style gives to all geometry or to the landscape, if any. */
    private Integer styledLandColor() {
        if (map.getMapStyle() == null || map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
            return null;
        }
        try {
            JSONArray rules = new JSONArray(map.getMapStyle().getJson());
            Integer color = null;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                String feature = rule.optString("featureType", "all");
                String element = rule.optString("elementType", "all");
                if (!("all".equals(feature) || feature.startsWith("landscape"))
                        || !("all".equals(element) || element.startsWith("geometry"))) {
                    continue;
                }
                JSONArray stylers = rule.optJSONArray("stylers");
                for (int j = 0; stylers != null && j < stylers.length(); j++) {
                    String value = stylers.getJSONObject(j).optString("color", null);
                    if (value != null) {
                        color = Color.parseColor(value);
                    }
                }
            }
            return color;
        } catch (Exception e) {
            return null;
        }
    }

    private void drawTiles(Canvas canvas, Projection projection) {
        List<Map.Entry<TileOverlay, TileOverlayOptions>> overlays = new ArrayList<>(map.tileOverlays.entrySet());
        overlays.sort((a, b) -> Float.compare(a.getValue().getZIndex(), b.getValue().getZIndex()));
        int zoom = Math.round(map.getCameraPosition().zoom);
        int count = 1 << zoom;
        double tileSize = projection.scale() / count;
        double left = projection.worldLeft();
        double top = projection.worldTop();
        int firstX = (int) Math.floor(left * count);
        int lastX = (int) Math.floor((left + getWidth() / projection.scale()) * count);
        int firstY = Math.max(0, (int) Math.floor(top * count));
        int lastY = Math.min(count - 1, (int) Math.floor((top + getHeight() / projection.scale()) * count));
        for (Map.Entry<TileOverlay, TileOverlayOptions> entry : overlays) {
            TileOverlayOptions options = entry.getValue();
            if (!options.isVisible()) {
                continue;
            }
            LruCache<String, Bitmap> cache = tileCache(entry.getKey());
            paint.setAlpha(Math.round(255 * (1f - options.getTransparency())));
            for (int x = firstX; x <= lastX; x++) {
                int wrappedX = ((x % count) + count) % count;
                for (int y = firstY; y <= lastY; y++) {
                    String key = zoom + "/" + wrappedX + "/" + y;
                    Bitmap bitmap = cache.get(key);
                    if (bitmap == null) {
                        loadTile(entry.getKey(), options, cache, key, wrappedX, y, zoom);
                        continue;
                    }
                    float l = (float) ((x / (double) count - left) * projection.scale());
                    float t = (float) ((y / (double) count - top) * projection.scale());
                    canvas.drawBitmap(bitmap, null, new RectF(l, t, (float) (l + tileSize), (float) (t + tileSize)), paint);
                }
            }
        }
        paint.setAlpha(255);
    }

    private LruCache<String, Bitmap> tileCache(TileOverlay overlay) {
        LruCache<String, Bitmap> cache = tiles.get(overlay);
        if (cache == null) {
            cache = new LruCache<>(64);
            tiles.put(overlay, cache);
        }
        return cache;
    }

    /** Asks the overlay's provider for a tile off the main thread, then redraws. */
    private void loadTile(TileOverlay overlay, TileOverlayOptions options, LruCache<String, Bitmap> cache,
                          String key, int x, int y, int zoom) {
        String loadingKey = System.identityHashCode(overlay) + ":" + key;
        if (!loadingTiles.add(loadingKey)) {
            return;
        }
        TILE_LOADER.execute(() -> {
            try {
                Tile tile = options.getTileProvider().getTile(x, y, zoom);
                if (tile != null && tile.data != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    if (bitmap != null) {
                        mainHandler.post(() -> {
                            if (tiles.get(overlay) == cache) {
                                cache.put(key, bitmap);
                                invalidate();
                            }
                        });
                    }
                }
            } catch (RuntimeException e) {
                // A failing provider leaves the tile empty.
            } finally {
                loadingTiles.remove(loadingKey);
            }
        });
    }

    void forgetTiles(TileOverlay overlay) {
        tiles.remove(overlay);
    }

    private void drawGroundOverlays(Canvas canvas, Projection projection) {
        List<GroundOverlayOptions> overlays = new ArrayList<>(map.groundOverlays.values());
        overlays.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        // Every ground overlay is drawn here, axis-aligned inside its bounds, whatever its
        // visibility flag and bearing. The SDK hides invisible ground overlays and rotates them by
        // their bearing.
        for (GroundOverlayOptions options : overlays) {
            Bitmap image = options.getImage().toBitmap(getContext());
            if (image == null || image.isRecycled()) {
                continue;
            }
            LatLngBounds bounds = options.getBounds();
            Point sw = projection.toScreenLocation(bounds.southwest);
            Point ne = projection.toScreenLocation(bounds.northeast);
            paint.setAlpha(Math.round(255 * (1f - options.getTransparency())));
            canvas.drawBitmap(image, null, new RectF(sw.x, ne.y, ne.x, sw.y), paint);
        }
        paint.setAlpha(255);
    }

    private Path polygonPath(PolygonOptions options, Projection projection) {
        // Only the outer points are traced, with straight screen edges. Holes in the options are
        // not cut out and geodesic edges are not curved, unlike the SDK, which does both.
        Path path = new Path();
        List<LatLng> points = options.getPoints();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.close();
        return path;
    }

    private List<Map.Entry<Polygon, PolygonOptions>> sortedPolygons() {
        List<Map.Entry<Polygon, PolygonOptions>> list = new ArrayList<>(map.polygons.entrySet());
        list.sort((a, b) -> Float.compare(a.getValue().getZIndex(), b.getValue().getZIndex()));
        return list;
    }

    private void drawPolygons(Canvas canvas, Projection projection) {
        for (Map.Entry<Polygon, PolygonOptions> entry : sortedPolygons()) {
            PolygonOptions options = entry.getValue();
            if (!options.isVisible() || options.getPoints().size() < 3) {
                continue;
            }
            Path path = polygonPath(options, projection);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(options.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(options.getStrokeWidth());
            paint.setColor(options.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
    }

    private Bitmap markerBitmap(MarkerOptions options) {
        BitmapDescriptor icon = options.getIcon();
        Bitmap bitmap = icon == null ? null : icon.toBitmap(getContext());
        if (bitmap == null || bitmap.isRecycled()) {
            return defaultMarker();
        }
        return bitmap;
    }

    /** A red pin, for markers without an icon. */
    private Bitmap defaultMarker() {
        if (defaultMarker == null) {
            float density = getResources().getDisplayMetrics().density;
            int w = Math.round(22 * density);
            int h = Math.round(36 * density);
            defaultMarker = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(defaultMarker);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xffea4335);
            Path pin = new Path();
            pin.moveTo(w / 2f, h);
            pin.lineTo(w * 0.1f, h * 0.45f);
            pin.lineTo(w * 0.9f, h * 0.45f);
            pin.close();
            c.drawPath(pin, p);
            c.drawCircle(w / 2f, w / 2f, w / 2f, p);
            p.setColor(0xff8c1c13);
            c.drawCircle(w / 2f, w / 2f, w / 6f, p);
        }
        return defaultMarker;
    }

    private List<Map.Entry<Marker, MarkerOptions>> sortedMarkers() {
        List<Map.Entry<Marker, MarkerOptions>> list = new ArrayList<>(map.markers.entrySet());
        list.sort((a, b) -> Float.compare(a.getValue().getZIndex(), b.getValue().getZIndex()));
        return list;
    }

    /** Where the marker's image lies on screen. */
    private RectF markerRect(MarkerOptions options, Projection projection) {
        Bitmap bitmap = markerBitmap(options);
        Point p = projection.toScreenLocation(options.getPosition());
        float left = p.x - options.getAnchorU() * bitmap.getWidth();
        float top = p.y - options.getAnchorV() * bitmap.getHeight();
        return new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }

    private void drawMarkers(Canvas canvas, Projection projection) {
        for (Map.Entry<Marker, MarkerOptions> entry : sortedMarkers()) {
            MarkerOptions options = entry.getValue();
            if (options.isVisible()) {
                // Markers are drawn at full opacity and upright. This stub ignores the alpha,
                // rotation and flat settings of MarkerOptions, which the SDK applies.
                canvas.drawBitmap(markerBitmap(options), null, markerRect(options, projection), paint);
            }
        }
    }

    private void drawMyLocation(Canvas canvas, Projection projection) {
        // Only a plain dot is drawn for the location. The SDK also draws an accuracy circle around
        // it.
        if (!map.isMyLocationEnabled() || map.myLocation == null) {
            return;
        }
        Point p = projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(p.x, p.y, 9 * density, paint);
        paint.setColor(0xff4285f4);
        canvas.drawCircle(p.x, p.y, 7 * density, paint);
        paint.setColor(Color.BLACK);
    }

    /** Where the open info window lies on screen, measured and laid out; null when none. */
    private Rect infoWindowRect(Projection projection) {
        View window = map.infoWindowView;
        MarkerOptions options = map.infoWindowMarker == null ? null : map.markers.get(map.infoWindowMarker);
        if (window == null || options == null) {
            return null;
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        RectF icon = markerRect(options, projection);
        float anchorX = icon.left + options.getInfoWindowAnchorU() * icon.width();
        float anchorY = icon.top + options.getInfoWindowAnchorV() * icon.height();
        int left = Math.round(anchorX - window.getMeasuredWidth() / 2f);
        int top = Math.round(anchorY - window.getMeasuredHeight());
        return new Rect(left, top, left + window.getMeasuredWidth(), top + window.getMeasuredHeight());
    }

    private void drawInfoWindow(Canvas canvas, Projection projection) {
        Rect rect = infoWindowRect(projection);
        if (rect == null) {
            return;
        }
        // The window view is measured, laid out and drawn again on each frame, so later changes to
        // it show at the next redraw. The SDK renders the view to an image once, when it is
        // returned, and ignores later changes.
        canvas.save();
        canvas.translate(rect.left, rect.top);
        map.infoWindowView.draw(canvas);
        canvas.restore();
    }

    /** An info window frame around contents given by an adapter. */
    View frameInfoContents(View contents) {
        FrameLayout frame = new FrameLayout(getContext());
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.setBackground(infoWindowBackground());
        frame.addView(contents);
        return frame;
    }

    /** The info window of a marker with a title and no adapter: title over snippet. */
    View defaultInfoWindow(String title, String snippet) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackground(infoWindowBackground());
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
        layout.addView(titleView);
        if (snippet != null) {
            TextView snippetView = new TextView(getContext());
            snippetView.setText(snippet);
            snippetView.setTextColor(Color.DKGRAY);
            layout.addView(snippetView);
        }
        return layout;
    }

    private GradientDrawable infoWindowBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        return background;
    }

    // ----- touch -----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moving) {
            moving = false;
            map.endMove();
        }
        return true;
    }

    private void beginGesture() {
        if (!moving) {
            moving = true;
            map.startMove(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    /** A tap: the info window, then markers (topmost first), then polygons, then the map. */
    private void tap(float x, float y) {
        Projection projection = map.getProjection();
        Rect window = infoWindowRect(projection);
        if (window != null && window.contains((int) x, (int) y)) {
            map.clickInfoWindow(map.infoWindowMarker);
            return;
        }
        List<Map.Entry<Marker, MarkerOptions>> markers = sortedMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            MarkerOptions options = markers.get(i).getValue();
            if (options.isVisible() && markerRect(options, projection).contains(x, y)) {
                map.clickMarker(markers.get(i).getKey());
                return;
            }
        }
        List<Map.Entry<Polygon, PolygonOptions>> polygons = sortedPolygons();
        for (int i = polygons.size() - 1; i >= 0; i--) {
            PolygonOptions options = polygons.get(i).getValue();
            if (options.isVisible() && options.isClickable() && options.getPoints().size() >= 3
                    && contains(options.getPoints(), projection, x, y)
                    && map.clickPolygon(polygons.get(i).getKey())) {
                return;
            }
        }
        map.clickMap(projection.fromScreenLocation(new Point((int) x, (int) y)));
    }

    /** Whether the screen point lies inside the polygon (even-odd rule). */
    private static boolean contains(List<LatLng> points, Projection projection, float x, float y) {
        boolean inside = false;
        Point previous = projection.toScreenLocation(points.get(points.size() - 1));
        for (LatLng point : points) {
            Point current = projection.toScreenLocation(point);
            if ((current.y > y) != (previous.y > y)
                    && x < (previous.x - current.x) * (y - current.y) / (float) (previous.y - current.y) + current.x) {
                inside = !inside;
            }
            previous = current;
        }
        return inside;
    }

    /**
     * Only drags, double taps and pinches move the camera here. The SDK's fling, rotate, tilt and
     * two-finger-tap gestures have no effect in this stub.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            tap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!map.getUiSettings().zoomGesturesEnabled) {
                return false;
            }
            CameraPosition c = map.getCameraPosition();
            map.moveTo(new CameraPosition(c.target, c.zoom + 1f, c.tilt, c.bearing),
                    GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!map.getUiSettings().scrollGesturesEnabled || scaleGestures.isInProgress()) {
                return false;
            }
            beginGesture();
            Projection projection = map.getProjection();
            Point center = projection.toScreenLocation(map.getCameraPosition().target);
            LatLng target = projection.fromScreenLocation(
                    new Point(Math.round(center.x + distanceX), Math.round(center.y + distanceY)));
            CameraPosition c = map.getCameraPosition();
            map.setCameraDuringGesture(new CameraPosition(target, c.zoom, c.tilt, c.bearing));
            return true;
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!map.getUiSettings().zoomGesturesEnabled) {
                return false;
            }
            beginGesture();
            CameraPosition c = map.getCameraPosition();
            float zoom = c.zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2));
            map.setCameraDuringGesture(new CameraPosition(c.target, zoom, c.tilt, c.bearing));
            return true;
        }
    }
}
