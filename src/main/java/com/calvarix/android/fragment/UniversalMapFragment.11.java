package com.calvarix.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.derektrauger.library.XYZUrlTileProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UniversalMapFragment extends PermissionRequestFragment implements OnMapReadyCallback, ISearchable {

    /**
     * mode is static, so every instance of this fragment shares it.
     */
    private static int mode;

    public static boolean refreshAds = true;
    public static boolean sSettingsChanged;
    public static String sstDate = "";

    private Location mLocation;
    private AlertDialog mInfoLoadedDialog, mSearchDialog;
    private ProfileDialog mChangeProfile;
    private ProfileDialog mCreateProfile;

    public MapSettingsControl mSettings;
    private GoogleMap mMap;
    private MapWrapperLayout mapWrapperLayout;
    private DownloadFiles downloadFiles;
    public static Date currentDateValue;
    private TextView forecastDateSublabel;

    private LocationManager mlocManager;

    private AlertDialog mSaveMapDialog;
    private AsyncTask modelDataByLatLonReuest;

    //VARIABLES FOR FORECAST MODE
    private ConstraintLayout sliderWrapperLayout;
    private LinearLayout mapModelTextLayout;
    private View radarTopLayout, radarBottomLayout;

    private ImageView stepAheadButton;
    private ImageView stepBackButton;
    private ImageButton playPauseButton;
    private CustomAnimationView customAnimationView;
    private boolean shouldCenter;
    private boolean mSpotOnsiteAnimationLoaded = true;
    private View blockerView;
    private String selectedModelId;

    private List<String> modelIds;
    private List<String> modelNames;
    public boolean locationPermissionChecked = false;
    private String selectedModelName;

    private boolean skipMap = false;

    private CustomTileProvider customTileProvider;

    private GroundOverlay groundOverlay;

    private TileOverlay customTileOverlay;
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private ProgressBar infoProgress;

    private Handler handler = new Handler();

    public void setExtMapLayers() {

        // Any overlay in the list stops this method, including the radar overlay that
        // refreshStaticRadarTile adds, so the chart layer is added at most once while the list
        // holds anything.
        if (!tileOverlays.isEmpty()) {
            return;
        }

        boolean isNautical = false;

        // The preference is stored as a string, and Integer.valueOf throws on a non-numeric value.
        // The default "0" leaves charts off, and 1 turns them on whatever the mode.
        int nauticalChartToggleSetting = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("forecast_map_nautical_charts", "0"));

        if (mode == 10) {
            isNautical = true;
        } else if (mode == 11) {
            // In mode 11, charts depend on the settings, and null settings leave them off.
            if (mSettings != null) {
                if (mSettings.isNautical()) {
                    isNautical = true;
                }
            }
        }

        if (nauticalChartToggleSetting == 1 || isNautical) {

            String noaaMapChartUrls = "https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d/{z}/{x}/{y}.png";

            // Tiles are requested at 256×256 pixels from a {z}/{x}/{y} URL template.
            XYZUrlTileProvider provider = new XYZUrlTileProvider(256, 256, noaaMapChartUrls);

            if (mMap != null) {

                TileOverlayOptions options = new TileOverlayOptions()
                        .tileProvider(provider)
                        .zIndex(0);

                TileOverlay tileOverlay = mMap.addTileOverlay(options);
                // The overlay is tracked so the guard at the top sees it.
                tileOverlays.add(tileOverlay);

                // Hiding the spinner is posted to the main looper, so it runs after the current
                // message even on the main thread. When mMap is null the spinner is not hidden
                // here.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
        }

    }

    //prepare map view AFTER THE VIEW IS CREATED
    private void prepareMapView() {
        // All the view fields used below need the inflated view.
        if (getView() == null) return;

        //setting map type
        updateMapType();

        if (mSettings != null) {
            if (!mSettings.isRadar()) {
                if (mode != 6) {
                    setRadarControlsVisible(false);
                }
            }
        }

        //refresh ads if needed if on map mode//
        if (mSettings != null && mSettings.isRadar()) {
            refreshAds();
        } else if ((mSettings != null && mSettings.isSst()) || mode == 6
                || (mode == 11 && !mSettings.isSatellite())) {
            refreshAds();
        } else {
            if (customAnimationView != null) {
                customAnimationView.setVisibility(View.GONE);
            }
        }

        //forecast model layout if needed//
        if (!isForecastMode() || (sliderWrapperLayout == null)) {
            if (mode != 3) {
                mapModelTextLayout.setVisibility(View.GONE);
            }

            radarTopLayout.setVisibility(View.GONE);
            if (groundOverlay != null) {
                // The removed overlay is nulled so later code never uses an overlay that is gone
                // from the map.
                groundOverlay.remove();
                groundOverlay = null;
            }

            if (mapWrapperLayout != null) {
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(0.0f, getActivity()));
            }
        } else {
            radarTopLayout.setVisibility(View.VISIBLE);
            sliderWrapperLayout.setVisibility(View.VISIBLE);
            blockerView.setVisibility(View.VISIBLE);
            sliderWrapperLayout.setFocusable(true);

            forecastDateSublabel.setVisibility(View.VISIBLE);

            radarBottomLayout.setVisibility(View.VISIBLE);

            // Forecast frames are stepped with the arrow buttons, so play/pause stays hidden.
            playPauseButton.setVisibility(View.GONE);
            stepAheadButton.setVisibility(View.VISIBLE);
            stepBackButton.setVisibility(View.VISIBLE);

            if (mapWrapperLayout != null) {
                // A 30 dp bottom offset is kept while the forecast bar is shown, and 0 dp
                // otherwise.
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(30.0f, getActivity()));
            }
        }

        if (mode == 3) {
            updateTitle();
        }

        // The chart layer is only considered in these modes, so outside them the nautical
        // preference has no effect. setExtMapLayers repeats its own mode checks.
        if (isForecastMode()) {
            setExtMapLayers();
        } else if (mode == 10) {
            setExtMapLayers();
        } else if (mode == 11) {
            if (mSettings != null) {
                if (mSettings.isNautical()) {
                    setExtMapLayers();
                }
            }
        }

        if (mMap != null) {
            if (!locationPermissionChecked)
                setMapLocation();
            else {
                // setMyLocationEnabled needs a location permission, so when neither fine nor
                // coarse is granted the fallback runs and the method returns before the onsite
                // report dialog.
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    setMapLocation();
                    return;
                }
                // The my-location layer follows the "map_location" preference, which is on when
                // unset.
                mMap.setMyLocationEnabled("1".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_location", "1")));
            }

            // skipMap is set by a 444 result that asked for an onsite report. The dialog waits
            // until the map exists because it reads the map's location.
            if (skipMap) {
                showOnsiteReportDialog();
            }
        }
    }

    public void updateMapType() {
        if (mMap != null && getActivity() != null) {
            String mapType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "High Contrast System");

            // Choices are matched against localized string resources, so the stored value must
            // equal the current locale's label. A value that matches nothing leaves the map
            // unchanged.
            if (mapType.equalsIgnoreCase(getString(R.string.Satellite))) {
                // The style is cleared for plain map types so a high-contrast style applied
                // earlier does not remain.
                mMap.setMapStyle(null);
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (mapType.equalsIgnoreCase(getString(R.string.Map))) {
                mMap.setMapStyle(null);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (mapType.equalsIgnoreCase(getString(R.string.settings_map_type_terrain))) {
                mMap.setMapStyle(null);
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (mapType.equalsIgnoreCase(getString(R.string.HighContrastLight))) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMapStyle(MapStyleOptions
                        .loadRawResourceStyle(getContext(), R.raw.hc_light));
            } else if (mapType.equalsIgnoreCase(getString(R.string.HighContrastDark))) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMapStyle(MapStyleOptions
                        .loadRawResourceStyle(getContext(), R.raw.hc_dark));
            } else if (mapType.equalsIgnoreCase(getString(R.string.HighContrastSystem))) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // A night-mode value that is neither yes nor no sets no style, so the previous
                // style stays.
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        mMap.setMapStyle(MapStyleOptions
                                .loadRawResourceStyle(getContext(), R.raw.hc_dark));
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        mMap.setMapStyle(MapStyleOptions
                                .loadRawResourceStyle(getContext(), R.raw.hc_light));
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        // Request 1337 is matched only with result code 1, not Activity.RESULT_OK.
        if (requestCode == 1337 && resultCode == 1) {
            searchNearby(returnedIntent);
        } else if (requestCode == 333) {
            if (resultCode == Activity.RESULT_OK) {
                if (returnedIntent != null) {
                    // Missing extras default to 0, 0.
                    final double lat = returnedIntent.getDoubleExtra("onsite_report_lat_key", 0);
                    final double lon = returnedIntent.getDoubleExtra("onsite_report_lon_key", 0);

                    Handler handler = new Handler();
                    // The camera moves to zoom 8 after a 1000 ms delay.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(
                                            lat, lon),
                                    8.0f));
                        }
                    }, 1000);

                    // Outside mode 1, this fragment is replaced by a new mode-1 instance.
                    if (mode != 1) {
                        fragmentLoader.replaceFragment(UniversalMapFragment.instance(1));
                    }
                }
            }
        } else if (requestCode == 444) {
            if (resultCode == Activity.RESULT_OK) {
                if (returnedIntent != null) {
                    if (returnedIntent.getBooleanExtra("onsite_report", false)) {
                        skipMap = true;

                    } else if (returnedIntent.getBooleanExtra("apply_changes", false)) {
                        // The previous settings are kept so the equality check below can tell
                        // whether anything changed.
                        MapSettingsControl oldSettings = mSettings;

                        this.mSettings = ((MapSettingsControl) returnedIntent.getSerializableExtra("settings_class"));

                        // only act when the settings have changed
                        if (!mSettings.equals(oldSettings)) {

                            sSettingsChanged = true;

                            if (mSettings.isLoadSettingsFragment()) {
                                mSettings.setLoadSettingsFragment(false);

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                fragmentLoader.replaceFragment(new SettingsFragment());
                                            }
                                        });
                                    }
                                }).start();
                            } else {
                                if (isForecastMode()) {
                                    // The model is reselected when there was no earlier id, when
                                    // mode is 13, or when the new id differs from the old one.
                                    if ((oldSettings.getLastForecastId() == null) || mode == 13 ||
                                            ((mSettings.getLastForecastId() != null) && (!oldSettings.getLastForecastId().equals(this.mSettings.getLastForecastId())))) {
                                        try {
                                            // If no last forecast id was saved, or it is no longer
                                            // offered, the first model is used and logged as
                                            // Blend.
                                            if ((mSettings.getLastForecastId() == null) || !mSettings.getForecastIds().contains(mSettings.getLastForecastId())) {
                                                selectedModelId = modelIds.get(0);
                                                selectedModelName = "Quicklook";

                                                if (mMap != null) {
                                                    String locStr = mMap.getCameraPosition().target.latitude + "," + mMap.getCameraPosition().target.longitude + "," + mMap.getCameraPosition().zoom;
                                                    AnalyticsHelper.getInstance().logForecastEvent("Forecast_Change", "Blend", selectedModelId, forecastInitiatorForMode(), locStr, getContext());
                                                }

                                            } else {
                                                // The position in getForecastIds() is used to index
                                                // modelIds and modelNames, so the three lists must
                                                // stay in the same order. A null list or an index
                                                // out of range ends up in the catch below.
                                                int idPos = mSettings.getForecastIds().indexOf(mSettings.getLastForecastId());
                                                selectedModelId = modelIds.get(idPos);
                                                selectedModelName = modelNames.get(idPos);

                                                if (mMap != null) {
                                                    String locStr = mMap.getCameraPosition().target.latitude + "," + mMap.getCameraPosition().target.longitude + "," + mMap.getCameraPosition().zoom;
                                                    AnalyticsHelper.getInstance().logForecastEvent("Forecast_Change", selectedModelName, selectedModelId, forecastInitiatorForMode(), locStr, getContext());
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // Any failure while picking the model falls back to id
                                            // "-1" with the Quicklook name, and the analytics
                                            // event is still logged as Blend.
                                            selectedModelId = "-1";
                                            selectedModelName = "Quicklook";

                                            if (mMap != null) {
                                                String locStr = mMap.getCameraPosition().target.latitude + "," + mMap.getCameraPosition().target.longitude + "," + mMap.getCameraPosition().zoom;
                                                AnalyticsHelper.getInstance().logForecastEvent("Forecast_Change", "Blend", selectedModelId, forecastInitiatorForMode(), locStr, getContext());
                                            }
                                        }

                                        forceFMRefresh();
                                    }
                                }

                                // commit() writes synchronously, so the fragment created below
                                // reads the new legend and opacity values.
                                PreferenceManager.getDefaultSharedPreferences(getActivity())
                                        .edit()
                                        .putBoolean("show_top_legend", this.mSettings.isLegend())
                                        .commit();

                                PreferenceManager.getDefaultSharedPreferences(getActivity())
                                        .edit()
                                        .putInt("forecast_map_overlay_opacity", this.mSettings.getOpacity())
                                        .commit();

                                // The settings take effect by replacing this fragment with a new
                                // instance in the same mode.
                                fragmentLoader.replaceFragment(UniversalMapFragment.instance(mode));
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {
                if (returnedIntent != null) {
                    final double lat = returnedIntent.getDoubleExtra("spot_detail_lat_key", 0);
                    final double lon = returnedIntent.getDoubleExtra("spot_detail_lon_key", 0);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(
                                            lat, lon),
                                    8.0f));
                        }
                    }, 1000);

                }
            }
        }

        Log.d("onActivityResult", "true");
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    private void showOnsiteReportDialog() {
        if (mMap == null) {
            return;
        }
        // The location comes from the map's my-location layer first, then from the providers once
        // permission is granted. Without either, -1000, -1000 is passed as the no-location value.
        mLocation = null;
        if (mMap.isMyLocationEnabled()) {
            // getMyLocation can still return null before a fix is known, which falls through to
            // the provider path.
            mLocation = mMap.getMyLocation();
        }
        if (mLocation != null) {
            double latitude = mLocation.getLatitude(),
                    longitude = mLocation.getLongitude();
            // skipMap is cleared on every path, so the report activity is started only once per
            // request.
            skipMap = false;
            startOnsiteReportActivity(latitude, longitude);
        } else if (mlocManager != null) {
            requestPermission(new PermissionResultListener() {
                @Override
                public void onPermissionAllowed() {
                    Location location = getProvidersLocation();
                    skipMap = false;
                    if (location == null) {
                        startOnsiteReportActivity(-1000, -1000);
                    } else {
                        double latitude = location.getLatitude(), longitude = location.getLongitude();
                        startOnsiteReportActivity(latitude, longitude);
                    }
                }

                @Override
                public void onPermissionDenied() {
                    skipMap = false;
                    startOnsiteReportActivity(-1000, -1000);
                }
            }, android.Manifest.permission.ACCESS_FINE_LOCATION);

        } else {
            skipMap = false;
            startOnsiteReportActivity(-1000, -1000);
        }
    }

    public boolean searchNearby(Intent searchIntent) {
        if (searchIntent == null) return false;

        int spotId = searchIntent.getIntExtra("_id", 0);

        // An id of 0 means the intent carries no spot.
        if (spotId == 0) return false;

        // The id extra is reset to 0 and the intent is handed back to the activity, so reading the
        // activity intent again does not repeat the same search, since an id of 0 returns false
        // above.
        searchIntent.putExtra("_id", 0);

        getActivity().setIntent(searchIntent);
        Spot spot = RequestManager.getInstance(getActivity()).getSpotById(spotId);

        Location location = new Location(LocationManager.GPS_PROVIDER);

        location.setLatitude(spot.getLatitude());
        location.setLongitude(spot.getLongitude());

        shouldCenter = true;
        // Loading is asynchronous and results arrive through spotLoadingListener. shouldCenter
        // asks for the map to be centred on them.
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, (mode == 4 ? 1 : 0), spotLoadingListener);
        mSpotOnsiteAnimationLoaded = false;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // The search is saved as a GPS search at the spot's coordinates, stored as strings.
        editor.putString("search_type_state", "GPS");
        editor.putString("search_parameter_lat", String.valueOf(location.getLatitude()));
        editor.putString("search_parameter_lon", String.valueOf(location.getLongitude()));
        editor.commit();
        showProgressBar();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                infoProgress.setVisibility(View.VISIBLE);
            }
        });

        return true;
    }

    private void searchByLocation(Location location) {
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, (mode == 4 ? 1 : 0), spotLoadingListener);
        showProgressBar();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                infoProgress.setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    public void onDestroyView() {
        // Requests, dialogs, downloads and queued handler callbacks are cleared before super, so
        // none outlive the view.
        cancelRequests();

        if (mInfoLoadedDialog != null)
            mInfoLoadedDialog.dismiss();

        if (mSearchDialog != null)
            mSearchDialog.dismiss();
        if (downloadFiles != null) {
            downloadFiles.cancel();
        }

        if (mChangeProfile != null) {
            mChangeProfile.dismissDialogs();
        }

        if (mCreateProfile != null) {
            mCreateProfile.dismissDialogs();
        }

        if (mSaveMapDialog != null) {
            mSaveMapDialog.dismiss();
        }

        if (modelDataByLatLonReuest != null) {
            modelDataByLatLonReuest.cancel(true);
        }

        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    /**
     * Visible-region bounds in degrees plus a zoom level, built by getInfoHolder.
     */
    private class MapInfoHolder {
        double top;
        double right;
        double left;
        double bottom;
        double zoom;
    }

    private MapInfoHolder getInfoHolder(Projection projection, CameraPosition cameraPosition) {
        MapInfoHolder m = new MapInfoHolder();

        double extendedLeft = projection.getVisibleRegion().latLngBounds.southwest.longitude;
        double extendedTop = projection.getVisibleRegion().latLngBounds.northeast.latitude;
        double extendedRight = projection.getVisibleRegion().latLngBounds.northeast.longitude;
        double extendedBottom = projection.getVisibleRegion().latLngBounds.southwest.latitude;

        // In landscape below zoom 2.12 the visible region can wrap around the antimeridian, so
        // left and right are swapped, top and bottom are ordered by value, and the zoom is kept as
        // is.
        if ((getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (cameraPosition.zoom < 2.12)) {

            m.top = (Math.max(extendedTop, extendedBottom));
            m.bottom = (Math.min(extendedTop, extendedBottom));
            m.left = (extendedRight);
            m.right = (extendedLeft);
            m.zoom = cameraPosition.zoom;
        } else {
            m.top = (extendedTop);
            m.bottom = (extendedBottom);
            m.right = (extendedRight);
            m.left = (extendedLeft);
            // In every other case the zoom is raised by one level, e.g. a camera zoom of 5.0 is
            // stored as 6.0.
            m.zoom = (cameraPosition.zoom + 1.0);
        }
        return m;
    }

    private void refreshStaticRadarTile() {
        if (customTileProvider == null) {
            customTileProvider = new CustomTileProvider(5, currentDateValue) {
                @Override
                public Date getDate() {
                    return UniversalMapFragment.currentDateValue;
                }

                @Override
                public String getSSTDate() {
                    return UniversalMapFragment.sstDate;
                }

                @Override
                public String getRadarApiKey() {
                    return UniversalMapFragment.this.getResources().getString(R.string.radar_api_key);
                }
            };
        } else {
            customTileProvider.setMode(5);
            // The old radar overlay is taken off the map and out of the list before the new one is
            // added, so the list holds at most one radar overlay.
            tileOverlays.remove(customTileOverlay);
        }

        if (customTileOverlay != null) {
            customTileOverlay.remove();
        }

        // mMap must be non-null here.
        customTileOverlay = mMap.addTileOverlay(
                new TileOverlayOptions().tileProvider(customTileProvider));

        tileOverlays.add(customTileOverlay);
    }

}
