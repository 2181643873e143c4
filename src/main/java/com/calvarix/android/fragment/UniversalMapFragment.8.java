package com.calvarix.android.fragment;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.clustering.ClusterManager;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.CustomClusterItem;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.networking.NWSAlert;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Map screen for spots, clustered onsite reports and advisory polygons. In forecast mode a tap on
 * the map loads model data for the tapped point. The behaviour switches on the static mode field
 * and on mSettings.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    public MapSettingsControl mSettings;
    /**
     * Static, so every instance of this fragment shares one mode. It is also passed to
     * StationDetailActivity as "station_mode".
     */
    private static int mode;

    private GoogleMap mMap;

    public boolean locationPermissionChecked = false;

    private final List<Marker> markerList = new ArrayList<>();
    private final List<Polygon> advisoryPolygons = new ArrayList<>();

    private Intent autoRefreshIntent;

    private List<Spot> spotList = new ArrayList<>();

    private ClusterManager<OnsiteReportGet> clusterManager;
    private Handler handler = new Handler();

    private ConstraintLayout sliderWrapperLayout;

    private ConstraintLayout upgradeLayout;
    private Boolean upsellButtonShouldBeVisible;


    /*
     * Used for Forecast mode
     */
    private Spot forecastSpot;
    public Marker lastSelectedMarker;
    private String selectedModelId;
    private GroundOverlay groundOverlay;
    private String activeModelTimeStep;
    private AsyncTask modelDataByLatLonReuest;
    private boolean updateForecastInfo;

    private View markerView;


    private LinearLayout layout;

    /*
     * For custom information window layout
     */

    private MapWrapperLayout mapWrapperLayout;

    private Spot lastSelectedSpot;

    /**
     * Clears overlayFlowView as soon as any camera move begins, before cameraChangeListener runs
     * on idle.
     */
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            overlayFlowView.clear();
        }
    };

    @Override
    public void onSearchRequested() {
        performSearch();
    }

    @Override
    public void showProgressBar() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    public void hideProgressBar() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }


    /**
     * Prepare the map.
     */
    private void setupMap() {

        // Everything below needs getActivity() and the child fragment manager, which exist only
        // while the fragment is attached.
        if (!isAdded()) {
            return;
        }

        Log.d("", "SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.MultiFlipperMap);");
        // The map is nested inside this fragment, so it is looked up in the child fragment
        // manager.
        SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.MultiFlipperMap);
        if (mapFragment == null) {
            return;
        }

        // Registers this fragment for the OnMapReadyCallback it implements.
        mapFragment.getMapAsync(this);

        setMapLocation();
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);


        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.setOnCameraIdleListener(cameraChangeListener);
        mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);

        // Spot markers and cluster markers share this map. Markers with a non-null snippet are
        // forwarded to the ClusterManager.
        clusterManager = new ClusterManager<>(getActivity(), mMap);
        clusterManager.setRenderer(new OnsiteReportsRenderer(getActivity(), mMap, clusterManager));

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (isForecastMode()) {
                    // Stays -1 when selectedModelId is not numeric, and the request is still sent
                    // with -1.
                    int modelId = -1;
                    try {
                        modelId = Integer.parseInt(selectedModelId);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    modelDataByLatLonReuest = com.braravio.library.request.RequestManager.getInstance().getModelDataByLatLon(getActivity(), WFConfig.apiKey, latLng.latitude, latLng.longitude, modelId, new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            super.handleMessage(message);
                            List<ModelData> result = (List<ModelData>) message.obj;
                            // Only the element at index 1 is read, so the result list must hold at
                            // least two entries.
                            ModelData modelData = result.get(1);

                            if (modelData == null || modelData.getModelData() == null || modelData.getModelData().isEmpty()) {
                                return;
                            }
                            ArrayList<ModelDataObject> dataObjectList = modelData.getModelData();

                            // df parses activeModelTimeStep in the device zone and format writes
                            // the same instant in UTC, so it compares with model_run_time_utc. For
                            // example "2020-01-01 10:00:00-0500" becomes "2020-01-01
                            // 15:00:00+0000".
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            try {
                                Date date = df.parse(activeModelTimeStep);
                                String timeStamp = format.format(date);
                                // When no entry matches, modelIndex ends equal to the list size
                                // and the first entry is used instead.
                                int modelIndex = 0;
                                for(ModelDataObject modelItem : dataObjectList) {
                                    if (modelItem.getModel_run_time_utc() != null &&
                                            modelItem.getModel_run_time_utc().equals(timeStamp)) {
                                        break;
                                    }
                                    modelIndex++;
                                }

                                ModelDataObject data;
                                if (modelIndex < dataObjectList.size()) {
                                    data = dataObjectList.get(modelIndex);
                                } else {
                                    data = dataObjectList.get(0);
                                }
                                data.getWind_speed();
                                String windDirTxt = data.getWind_dir_text();
                                Date fetchedTime = format.parse(data.getModel_run_time_utc());
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E dd MMM yyyy");
                                String dateStr = simpleDateFormat.format(fetchedTime);

                                String txt = String.format("%s %s %s", modelData.getModelName(), data.getModel_run_name(), dateStr);
                                SimpleDateFormat sdf = new SimpleDateFormat("E dd MMM h a");
                                String readableTime = sdf.format(format.parse(data.getModel_run_time_utc()));

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                                String windSpeedUnit = prefs.getString("wind_speed_unit", "mph");
                                lastSelectedSpot = new Spot();

                                // Locale.US keeps a dot as the decimal separator. (37.77493,
                                // -122.41942) gives "(37.775,-122.419)".
                                lastSelectedSpot.setName(String.format(Locale.US, "(%.3f,%.3f)", latLng.latitude, latLng.longitude));
                                // This spot is built from model data, not taken from spotList.
                                lastSelectedSpot.setType(-1);
                                lastSelectedSpot.setLatitude(latLng.latitude);
                                lastSelectedSpot.setLongitude(latLng.longitude);
                                lastSelectedSpot.setTimestampByString(data.getModel_run_time_utc());
                                lastSelectedSpot.setWindSpeedAvg(data.getWind_speed());
                                lastSelectedSpot.setWindDirectionDeg(data.getWind_dir());
                                lastSelectedSpot.setWindDirectionTxt(data.getWind_dir_text());
                                lastSelectedSpot.setAirTemp(data.getTemperature());
                                lastSelectedSpot.setWindDesc("");

                                // The handler runs when the request finishes, and the fragment may
                                // have been detached by then.
                                if (isAdded()) {
                                    SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
                                    spotAdapter.fillView(markerView);
                                    setSpotPreviewVisible(true);
                                }

                                if (isAdded() && getActivity() != null && getContext() != null) {
                                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    String mapType = sharedPrefs.getString("map_type", "satellite");
                                    AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", lastSelectedSpot.getName(), getContext());
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Runs on every tap, right after the forecast request is sent. The preview is
                // hidden now and shown again by the handler when data arrives.
                setSpotPreviewVisible(false);
            }
        });


        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean clusterHandled = true;
                // Only cluster markers carry a snippet. They need the cluster info window adapter.
                if (mMap != null && clusterManager != null && marker.getSnippet() != null) {
                    setCustomInfoWindowAdapter(true);
                }


                if (marker.getSnippet() != null) {
                    return clusterManager.onMarkerClick(marker);
                } else if (isForecastMode()) {
                    marker.showInfoWindow();
                    return true;
                }

                if (lastSelectedMarker != null) {
                    lastSelectedMarker.hideInfoWindow();
                }

                Spot spot;
                try {
                    // Spot markers carry the spot id in their title. Returning false hands a
                    // non-numeric or unknown title back to the map's default handling.
                    spot = getSpotFromListById(Integer.parseInt(marker.getTitle()));
                } catch (NumberFormatException nfe) {
                    return false;
                }

                if (spot == null) {
                    return false;
                }
                lastSelectedSpot = spot;
                lastSelectedMarker = marker;
                // Wind direction text that is empty or the literal "null" counts as incomplete.
                // The full spot is then fetched through nowcastLoadingListener instead of filling
                // the preview here.
                if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                    RequestManager.getInstance(getActivity()).getSpotByIdAsync(lastSelectedSpot.getSpotId(), nowcastLoadingListener);
                } else {
                    SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, spot);
                    spotAdapter.fillView(markerView);
                    // lastSelectedMarker already points at the tapped marker here. Its plain image
                    // is set first, then replaced by the highlighted one below.
                    if (lastSelectedSpot != null && lastSelectedMarker != null) {
                        if (lastSelectedMarker.isVisible()) {
                            try {
                                // A failure only skips the icon update and does not abort the
                                // click.
                                lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(new MarkerDrawable().getDrawable(getActivity(), spot, true).getBitmap()));
                }

                //Analytics event for a spot click
                if (lastSelectedSpot.isUpgradeAvailable()) {
                    AnalyticsHelper.getInstance().logSpotEvent("Map_Upgrade_Spot_Clicked", lastSelectedSpot.getName() + "-" + lastSelectedSpot.getSpotId(), getContext());
                } else {
                    AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", lastSelectedSpot.getName(), getContext());
                }

                setSpotPreviewVisible(true);
                if (marker.getSnippet() != null) {
                    clusterHandled = clusterManager.onMarkerClick(marker);
                }
                // True consumes the click, so the map does not run its own marker handling.
                return clusterHandled;
            }
        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                int cameraId;
                try {
                    // A marker title that is not numeric ignores the click. Only snippet markers
                    // open station detail.
                    cameraId = Integer.parseInt(marker.getTitle());
                } catch (NumberFormatException nfe) {
                    return;
                }
                if (marker.getSnippet() != null) {
                    Intent i = new Intent(getActivity(), StationDetailActivity.class);
                    i.putExtra("_id", cameraId);
                    i.putExtra("station_mode", mode);
                    // Brings an existing StationDetailActivity forward instead of stacking another
                    // one.
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getActivity().startActivity(i);
                }
            }
        });

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                mMap.setOnCameraIdleListener(cameraChangeListener);
                // One-shot: the listener removes itself after the first location fix.
                mMap.setOnMyLocationChangeListener(null);
                // The camera moves to the user only while search_type_state is unset. Storing
                // "ZOOM" stops later fixes and launches from moving it again.
                if (isAdded() && TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("search_type_state", null))) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("search_type_state", "ZOOM").commit();
                    moveToMyLocation(location);
                }
            }
        });
        mMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                // Every polygon added to this map must carry an NWSAlert as its tag, or this cast
                // throws.
                NWSAlert advisory = (NWSAlert) polygon.getTag();
                showAdvisoryDetail(advisory);
            }
        });
        if (isForecastMode()) {
            mapWrapperLayout.init(mMap, Util.convertDpToPixel(30, getActivity()));
        } else {
            mapWrapperLayout.init(mMap, Util.convertDpToPixel(0, getActivity()));
        }



        showDialogs();
        updateMapType();
        //Last Search automatic refresh
        refreshLastSearch();

    }

    private void setMapLocation() {
        SharedPreferences mapPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String mapLocationPref = mapPrefs.getString("map_location", "1");

        // Returns before locationPermissionChecked is set, so the flag stays false on this path.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            //at this stage user denied permission without asking for don't ask again
            return;
        } else if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) {
            // Only the value "1" enables the my-location layer, and a missing preference counts as
            // "1".
            boolean prefValue = "1".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_location", "1"));
            if (mMap != null) {
                mMap.setMyLocationEnabled(prefValue);
            }
        } else {
            // The answer arrives later. locationPermissionChecked below is set before the user
            // responds.
            requestPermission(new PermissionResultListener() {
                @Override
                public void onPermissionAllowed() {
                    boolean prefValue = "1".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_location", "1"));
                    if (mMap != null) {
                        mMap.setMyLocationEnabled(prefValue);
                    }
                }
                @Override
                public void onPermissionDenied() {
                    Toast.makeText(getContext(), R.string.LocationDenied, Toast.LENGTH_SHORT).show();
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        locationPermissionChecked = true;

    }

    /**
     * In forecast mode the info window describes forecastSpot, not the last tapped spot.
     */
    private Spot currentSpotForInfoWindow() {
        if (isForecastMode()) {
            return forecastSpot;
        }
        return lastSelectedSpot;
    }

    /**
     * Calls with the current state return early. Hiding still re-evaluates the upsell button.
     * upsellButtonShouldBeVisible must be non-null before the first call, or unboxing throws.
     */
    private void setSpotPreviewVisible(boolean show) {
        Animation animation;
        if (!show) {
            if (markerView.getVisibility() == View.GONE) {
                if (upsellButtonShouldBeVisible) {
                    showUpsellButtonWithSlider(sliderWrapperLayout != null && sliderWrapperLayout.getVisibility() == View.VISIBLE);
                }
                return;
            }
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_out);
            markerView.setVisibility(View.GONE);
            if (upsellButtonShouldBeVisible) {
                showUpsellButtonWithSlider(sliderWrapperLayout != null && sliderWrapperLayout.getVisibility() == View.VISIBLE);
            }
            // Gives the previously highlighted marker its plain image back when the preview
            // closes.
            if (lastSelectedSpot != null) {
                if (lastSelectedMarker != null) {
                    if (lastSelectedMarker.isVisible()) {
                        try {
                            lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            if (markerView.getVisibility() == View.VISIBLE) {
                return;
            }
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_in);
            markerView.setVisibility(View.VISIBLE);

            // The preview and the upgrade layout are not shown together.
            upgradeLayout.setVisibility(View.GONE);
        }

        animation.setDuration(400);
    }


    private void addForecastMarker(LatLng latLng) {
        // Overlays are kept. Only markers, spots and, outside modes 10 and 11, other map objects
        // are removed.
        clearMap(false);


        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot_pdd_late))
                .position(latLng)
                .title("ddd");

        markerList.add(mMap.addMarker(markerOptions));
        updateForecastInfo = true;
        markerList.get(markerList.size() - 1).showInfoWindow();
    }

    private void setCustomInfoWindowAdapter(boolean showClusterAdapter) {

        if (showClusterAdapter) {
            clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    if (getActivity() != null) {
                        return new CustomClusterItem(getActivity(), marker);
                    }
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });

            // The cluster MarkerManager becomes the map's adapter and dispatches to the
            // per-collection adapter set above.
            mMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        } else {
            mMap.setInfoWindowAdapter(forecastInfoWindowAdapter);
        }

    }

    @Override
    public void onStop() {
        Log.d("UniversalMapFragment", "onStop mode = " + mode);
        Log.d("CalvaRix", "Search activity is stopped");
        // Stops auto refresh and drops pending handler callbacks, so nothing is posted after the
        // fragment stops.
        getActivity().stopService(autoRefreshIntent);
        handler.removeCallbacksAndMessages(null);

        super.onStop();
    }

    private synchronized void clearMap(boolean clearOverlay) {
        if (clusterManager != null) {
            // Markers are removed from the map before clearItems and the lists are cleared.
            // Otherwise they would stay drawn with nothing holding them.
            for (Marker marker : clusterManager.getClusterMarkerCollection().getMarkers()) {
                marker.remove();
            }
            for (Marker marker : clusterManager.getMarkerCollection().getMarkers()) {
                marker.remove();
            }
            for (Marker marker : markerList) {
                marker.remove();
            }

            clusterManager.clearItems();
        }

        spotList.clear();
        markerList.clear();
        // Mode 11 with stations or nowcast spots removes only advisory polygons and keeps the
        // ground overlay. Other modes except 10 clear the whole map, which also drops the overlay.
        if (mode == 11 && mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots())) {
            //only the advisory polygons are removed here, the ground overlay is kept
            for (Polygon polygon : advisoryPolygons) {
                polygon.remove();
            }
            advisoryPolygons.clear();
        } else if (mode != 10) {
            if (mMap != null) {
                mMap.clear();
                groundOverlay = null;
            }
        }

        if (lastSelectedMarker != null) {
            lastSelectedMarker.remove();
        }

        if (clearOverlay) {
            clearOverlays();
            if (groundOverlay != null) {
                groundOverlay.remove();
                groundOverlay = null;
            }
        }

        // Whenever the ground overlay is gone in forecast mode or mode 13, forceFMRefresh is
        // called to request it again.
        if (groundOverlay == null && (isForecastMode() || mode == 13)) {
            forceFMRefresh();
        }
    }

}
