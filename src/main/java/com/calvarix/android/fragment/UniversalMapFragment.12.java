package com.calvarix.android.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.AibLegendPage;
import com.calvarix.android.data.BitmapLegendPage;
import com.calvarix.android.data.LegendItem;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.NoTitleLegendPage;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.SingleItemLegendPage;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    /**
     * Static, so every instance of this fragment shares this view and the seek bar below.
     */
    private static TextView mDateTextView;
    private static SeekBar mSeekBar;

    private View radarTopLayout;
    private View radarBottomLayout;
    private View blockerView;
    private ConstraintLayout sliderWrapperLayout;
    private CustomAnimationView customAnimationView;
    private ImageButton playPauseButton;
    private ImageView stepBackButton;
    private ImageView stepAheadButton;
    private TextView forecastDateSublabel;

    public MapSettingsControl mSettings;

    private static int mode;

    private int delay = 30000;
    private Handler radarHandler = new Handler();

    public static SavedMap sSavedMap;
    public static boolean sLoadSavedMap;

    public static boolean sLoadNewSettings;

    /**
     * Radar frame times. The overlay array and the animation counter are sized from this list.
     */
    public static ArrayList<Date> dateValues;
    public static String sstDate = "";
    public static Date currentDateValue;

    /**
     * -1 matches no mode, so the first initSettings call always rebuilds.
     */
    private static int sPreviousMode = -1;

    private SupportMapFragment mapFragment;
    private ImageManager imageManager;
    private GoogleMap mMap;
    private List<Spot> spotList = new ArrayList<>();

    private ClusterManager<OnsiteReportGet> clusterManager;

    TileOverlay[] radarOverlayArray;
    private TileOverlay customTileOverlay;

    private DownloadFiles downloadFiles;

    private final List<Marker> markerList = new ArrayList<>();

    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private boolean isLoading;

    private boolean imageManagerInitializated = false;
    private List<LegendPage> legendPages = new ArrayList<>();
    private LegendAdapter legendAdapter;
    private TabLayout tabLayout;
    private List<String> modelNames;


    private void onMapMoved(CameraPosition camera) {
        customAnimationView.setVisibility(View.GONE);
        Log.d("AnimatedRadar", "touchEventTriggeredMapMovement");
        double longitude = camera.target.longitude;
        double latitude = camera.target.latitude;
        double zoom = camera.zoom;
        Log.d("AnimatedRadar", "Requested Zoom: " + zoom);
        String[] urlArray = new String[0];
        if (radarOverlayArray != null && radarOverlayArray.length > 0) {
            for (int i = 0; i < radarOverlayArray.length - 1; i++) {
                radarOverlayArray[i].remove();
            }
        }
        // One slot per frame time. The animation indexes this array with the same counter as
        // dateValues, so both must keep the same size.
        radarOverlayArray = new TileOverlay[dateValues.size()];

        if (customTileOverlay != null) {
            // Transparency 0 is fully opaque, so the base overlay shows while the radar frames
            // load.
            customTileOverlay.setTransparency(0);
        }

        if (!mSettings.isRadar()) {
            setRadarSstTile();
        }
        setRadarControlsVisible(true);
        // Starts the bar full at 24; the visible pass of the animation then sets it from each
        // shown frame.
        mSeekBar.setSecondaryProgress(24);
        mSeekBar.setProgress(24);

        View mapView = mapFragment.getView();
        float density = getResources().getDisplayMetrics().density;

        if (mapView != null) {
            if (mSettings.isRadar()) {
                for (int i = 0; i < dateValues.size(); i++) {
                    currentDateValue = dateValues.get(i);

                    // getDate reads the static currentDateValue at call time, and the loop below
                    // keeps changing it, so the value is not tied to the date passed to the
                    // constructor.
                    CustomTileProvider tileProvider = new CustomTileProvider(5, dateValues.get(i)) {
                        @Override
                        public Date getDate() {
                            return currentDateValue;
                        }

                        @Override
                        public String getSSTDate() {
                            return sstDate;
                        }

                        @Override
                        public String getRadarApiKey() {
                            return UniversalMapFragment.this.getResources().getString(R.string.radar_api_key);
                        }
                    };

                    TileOverlay overlay;
                    overlay = mMap.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(tileProvider)
                            .transparency(1));
                    tileOverlays.add(overlay);
                    radarOverlayArray[i] = overlay;
                }

                isLoading = true;
                showProgressBar();
                mDateTextView.setText(R.string.Loading);

                final int[] delay = {150};
                final int[] counter = {0};
                final int[] shouldBeVisible = {0};
                // Cycles through the radar frames; the first pass only preloads them
                radarHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (shouldBeVisible[0] == 1) {
                            if (radarOverlayArray != null && customTileOverlay != null && dateValues.size() > 0) {
                                // Shows the current frame and hides both the base overlay and the
                                // previous frame. At counter 0 the frame hidden is the last one,
                                // so the loop wraps without leaving two frames visible.
                                radarOverlayArray[counter[0]].setTransparency(0);
                                customTileOverlay.setTransparency(1);
                                if (counter[0] > 0) {
                                    radarOverlayArray[counter[0] - 1].setTransparency(1);
                                } else {
                                    radarOverlayArray[dateValues.size() - 1].setTransparency(1);
                                }
                                currentDateValue = dateValues.get(counter[0]);
                                mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(counter[0])));
                            }
                        }

                        // Progress is set after the increment, so frame i shows as progress i + 1
                        // and the last frame fills the bar.
                        counter[0]++;
                        if (shouldBeVisible[0] == 1) {
                            mSeekBar.setSecondaryProgress(counter[0]);
                            mSeekBar.setProgress(counter[0]);
                        }

                        if (counter[0] == dateValues.size()) {
                            counter[0] = 0;
                            shouldBeVisible[0] = 1;
                            delay[0] = 250;
                        }

                        radarHandler.postDelayed(this, delay[0]);
                    }
                }, 250);
            } else {
                // Only reached when the map view exists; otherwise urlArray stays empty and the
                // download below gets no URLs.
                urlArray = Utils.getSatelliteUrlArray(latitude, longitude, zoom, mapView.getHeight(), mapView.getWidth());
            }
        }

        if (!mSettings.isRadar()) {
            isLoading = true;
            showProgressBar();
            mDateTextView.setText(R.string.Loading);

            if (downloadFiles != null && downloadFiles.running) {
                // Blocks this thread until the running download calls notify on the same object.
                // An interrupt is only logged, and the new download starts anyway.
                synchronized (downloadFiles) {
                    try {
                        downloadFiles.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    downloadFiles = new DownloadFiles(urlArray);
                    downloadFiles.start();
                }
            } else {
                downloadFiles = new DownloadFiles(urlArray);
                downloadFiles.start();
            }

        }
    }

    private void setRadarControlsVisible(boolean isVisible) {
        // Returns early until the radar views exist.
        if (sliderWrapperLayout == null) {
            return;
        }
        if (isVisible) {
            sliderWrapperLayout.setVisibility(View.VISIBLE);
            sliderWrapperLayout.setFocusable(true);
            blockerView.setVisibility(View.VISIBLE);
            radarBottomLayout.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.VISIBLE);
            // Showing the controls always hides the step buttons and the forecast sublabel; hiding
            // the controls leaves those three untouched.
            stepAheadButton.setVisibility(View.GONE);
            stepBackButton.setVisibility(View.GONE);
            forecastDateSublabel.setVisibility(View.GONE);
            radarTopLayout.setVisibility(View.VISIBLE);
        } else {
            sliderWrapperLayout.setVisibility(View.GONE);
            blockerView.setVisibility(View.GONE);
            radarBottomLayout.setVisibility(View.GONE);
            radarTopLayout.setVisibility(View.GONE);
        }
    }

    private void insteadOfZoom() {
        // Clusters with the algorithm already set; the pre-caching algorithm only takes effect on
        // the next cluster() call.
        clusterManager.cluster();
        clusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<OnsiteReportGet>()));
    }

    private MapSettingsControl getNewSettings() {
        // Stays 0 when the fragment is not attached or the preference read throws.
        int overlayOpacity = 0;
        if (this.isAdded() && getActivity() != null) {
            try {
                overlayOpacity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forecast_map_overlay_opacity", 0);
            } catch (Exception e) {
                overlayOpacity = 0;
            }
        }

        // Resets the forecast parameter to 0 on every rebuild. commit writes synchronously, so the
        // value is stored before any later read.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("forecast_map_parameter", 0).commit();
        MapSettingsControl mapSettingsControl =
                new MapSettingsControl(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite"),
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("onsite_reports_duration", 0),
                        0, overlayOpacity, modelNames);
        // Modes not listed below leave every layer flag off; 0 and 10 both show weather stations.
        mapSettingsControl.setMode(mode);
        switch (mode) {
            case 0:
                mapSettingsControl.setWeatherStation(true);
                break;
            case 1:
                mapSettingsControl.setOnsiteReports(true);
                break;
            case 4:
                mapSettingsControl.setNowcastSpots(true);
                break;
            case 5:
                mapSettingsControl.setRadar(true);
                break;
            case 7:
                mapSettingsControl.setSst(true);
                break;
            case 10:
                mapSettingsControl.setWeatherStation(true);
                break;
            case 14:
                mapSettingsControl.setNws(true);
                break;

        }

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "").equalsIgnoreCase("Nautical"))
            mapSettingsControl.setNautical(true);

        // The legend needs this preference on (default true) and either an active layer or one of
        // modes 2, 8, 9 or 12.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_top_legend", true)) {
            if (mapSettingsControl.isNowcastSpots()
                    || mapSettingsControl.isWeatherStation()
                    || mapSettingsControl.isSst() || mapSettingsControl.isRadar() || mode == 2
                    || mode == 12 || mode == 8 || mode == 9) {
                mapSettingsControl.setLegend(true);
            }
        }

        return mapSettingsControl;

    }

    private void initSettings(int previousMode) {
        // A stored map_settings JSON always wins and is re-read on every call, ignoring the mode
        // and the reload flags.
        if (PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_settings", null) != null) {
            Gson gson = new Gson();
            mSettings = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_settings", null), MapSettingsControl.class);
        } else if (mSettings == null || sPreviousMode != previousMode || sLoadNewSettings) {
            sPreviousMode = previousMode;
            sLoadNewSettings = false;
            // A saved map is loaded only once, because the flag is cleared before use.
            if (sLoadSavedMap) {
                sLoadSavedMap = false;
                if (this.isAdded() && getActivity() != null) {
                    mSettings = getSavedMapSettings();
                }
            } else {
                if (this.isAdded() && getActivity() != null) {
                    mSettings = getNewSettings();
                }
            }
        }
    }

    private MapSettingsControl getSavedMapSettings() {
        return sSavedMap.getMapSettingsControl();
    }

    public boolean isVisibleArea(Marker marker) {
        // The bounds span all four corners, so with a tilted camera they cover the whole visible
        // trapezoid plus its margins.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        builder.include(visibleRegion.farLeft);
        builder.include(visibleRegion.farRight);
        builder.include(visibleRegion.nearLeft);
        builder.include(visibleRegion.nearRight);
        LatLngBounds latLngBounds = builder.build();

        if (latLngBounds.contains(marker.getPosition())) {
            return true;
        }
        return false;
    }

    private void saveMap(String name) {
        JSONObject jsonObject = new JSONObject();
        try {
            double lat = mMap.getCameraPosition().target.latitude;
            jsonObject.put("lat", lat);
            double lon = mMap.getCameraPosition().target.longitude;
            jsonObject.put("lon", lon);
            float zoom = mMap.getCameraPosition().zoom;
            jsonObject.put("zoom", zoom);
            jsonObject.put("mapBackground", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite"));
            if (isForecastMode()) {
                jsonObject.put("mapMode", "fx");
            } else {
                jsonObject.put("mapMode", "obs");
            }

            JSONObject mainJsonObject = new JSONObject();
            JSONObject markerObject = new JSONObject();
            boolean includeMarkersItem = false;
            if (mSettings.isNowcastSpots()) {
                JSONArray locArray = new JSONArray();
                for (Marker marker : markerList) {
                    if (isVisibleArea(marker)) {
                        includeMarkersItem = true;
                        Spot selectedSpot = null;
                        if (spotList != null) {
                            for (Spot spot : spotList) {
                                // Marker titles must be integer spot ids. parseInt throws
                                // NumberFormatException, which the JSONException handler below
                                // does not catch.
                                if (spot.getSpotId() == Integer.parseInt(marker.getTitle())) {
                                    selectedSpot = spot;
                                    break;
                                }
                            }
                        }
                        if (selectedSpot != null) {
                            locArray.put(selectedSpot.getType());
                        }
                    }

                }
                markerObject.put("loc", locArray);
                // "loc" and "data" carry the same array.
                markerObject.put("data", locArray);
            }

            // When nowcast spots are also on, this overwrites the "loc" and "data" arrays written
            // above.
            if (mSettings.isWeatherStation()) {
                JSONArray locArray = new JSONArray();
                for (Marker marker : markerList) {
                    if (isVisibleArea(marker)) {
                        includeMarkersItem = true;
                        Spot selectedSpot = null;
                        if (spotList != null) {
                            for (Spot spot : spotList) {
                                if (spot.getSpotId() == Integer.parseInt(marker.getTitle())) {
                                    selectedSpot = spot;
                                    break;
                                }
                            }
                        }
                        if (selectedSpot != null) {
                            locArray.put(selectedSpot.getType());
                        }
                    }

                }
                markerObject.put("loc", locArray);
                markerObject.put("data", locArray);
            }
            if (includeMarkersItem)
                mainJsonObject.put("markers", markerObject);

            if (mSettings.isOnsiteReports()) {
                JSONObject onsiteObject = new JSONObject();
                int duration = mSettings.getDuration();
                // The duration index maps to a look-back in minutes: 0 is 72 h (4320), 1 is 48 h
                // (2880) and 2 is 24 h (1440). Any other value leaves the object empty.
                if (duration == 0) {
                    onsiteObject.put("time_start_offset_minutes", 72 * 60);
                } else if (duration == 1) {
                    onsiteObject.put("time_start_offset_minutes", 48 * 60);
                } else if (duration == 2) {
                    onsiteObject.put("time_start_offset_minutes", 24 * 60);
                }
                mainJsonObject.put("onsite-reports", onsiteObject);
            }

            if (mSettings.isRadar()) {
                mainJsonObject.put("radar", 1);
            }
            if (mSettings.isSst()) {
                mainJsonObject.put("sst", 1);
            }
            if (isForecastMode()) {
                JSONObject fxObject = new JSONObject();
                fxObject.put("param", mSettings.getParameter());
                if (mSettings.getLastForecastId() != null) {
                    fxObject.put("modelId", mSettings.getLastForecastId());
                } else {
                    // Sent as "-1" when no forecast model id is set.
                    fxObject.put("modelId", "-1");
                }
                mainJsonObject.put("fx", fxObject);
            }
            jsonObject.put("overlays", mainJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final int profileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
        final HashMap<String, String> mapSaveParams = new HashMap<String, String>();
        mapSaveParams.put("profile_id", "" + profileId);
        mapSaveParams.put("container_type_id", "Map");
        mapSaveParams.put("options", jsonObject.toString());
        mapSaveParams.put("name", name);

        // When the user is not signed in, nothing is saved and no message is shown.
        if (RequestManager.getInstance(getActivity()).isSignedIn()) {
            com.braravio.library.request.RequestManager.getInstance().saveActiveMapContainer(getActivity(), WFConfig.apiKey,
                    RequestManager.getInstance(getActivity()).getUser().getToken(), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // The callback expects msg.obj to be a Boolean.
                            boolean success = (Boolean) msg.obj;
                            if (success) {
                                Toast.makeText(getActivity(), R.string.FavoriteAddedConfirm, Toast.LENGTH_SHORT).show();
                                // The count is kept per profile, for example under "map_count7"
                                // for profile 7.
                                int saveCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("map_count" + profileId, 0);
                                saveCount++;
                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("map_count" + profileId, saveCount).commit();
                            } else {
                                if (!Util.isNetworkConnected(getActivity()))
                                    Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(getActivity(), R.string.ServerErrorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, mapSaveParams);
        }
    }


    private void cacheBitmapAndRefreshLegend(String localWeatherMapUrl) {
        // Decodes the file at this path. getBitmap() returns null if decoding fails, and that null
        // is still passed to the legend page.
        BitmapDrawable mapData = new BitmapDrawable(getResources(), localWeatherMapUrl);
        if (imageManagerInitializated) {
            if (localWeatherMapUrl != null && mapData.getBitmap() != null) {
                imageManager.addBitmapToCache(localWeatherMapUrl, mapData.getBitmap());
            }
        }
        legendPages.clear();
        legendPages.add(new BitmapLegendPage(mapData.getBitmap()));
        tabLayout.setVisibility(View.GONE);
        legendAdapter.notifyDataSetChanged();
    }

    private void refreshLegend() {
        legendPages.clear();
        legendPages.addAll(getLegendPages());
        // Tabs are hidden only when there is exactly one page; an empty list leaves them visible.
        if (legendPages.size() == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
        legendAdapter.notifyDataSetChanged();
    }


    private List<LegendPage> getLegendPages() {
        List<LegendPage> result = new ArrayList<>();
        if (isForecastMode()) {
            result.add(new BitmapLegendPage(getForecastLegendBitmap()));
        } else {
            if (mSettings.isWeatherStation()) {
                List<LegendItem> legendItems1 = new ArrayList<>();
                List<LegendItem> legendItems2 = new ArrayList<>();
                List<LegendItem> legendItems3 = new ArrayList<>();

                legendItems1.add(new LegendItem(R.string.free, R.drawable.white_arrow, true, true));
                legendItems1.add(new LegendItem(R.string.plus, R.drawable.green_arrow, true, true));
                legendItems1.add(new LegendItem(R.string.pro, R.drawable.yellow_arrow, true, true));
                legendItems1.add(new LegendItem(R.string.pro, R.drawable.arrow_aib, true, true));

                legendItems2.add(new LegendItem(R.string.StationIsLate, R.drawable.gray_arrow, true, true));
                legendItems2.add(new LegendItem(R.string.StationIsDown, R.drawable.down, true, false));

                legendItems3.add(new LegendItem(R.string.NoWindDirection, R.drawable.white_null, true, false));
                if (mSettings.isNowcastSpots()) {
                    legendItems3.add(new LegendItem(R.string.NowcastSpots, R.drawable.blue_arrow_nowcast, true, true));
                } else {
                    legendItems3.add(new LegendItem(R.string.PointOfInterest, R.drawable.poi, true, false));
                }
                result.add(new AibLegendPage(legendItems1));
                result.add(new NoTitleLegendPage(legendItems2));
                result.add(new NoTitleLegendPage(legendItems3));

                // Mode 13 adds the forecast legend after the three station pages.
                if (mode == 13) {
                    result.add(new BitmapLegendPage(getForecastLegendBitmap()));
                }
            } else if (mSettings.isNowcastSpots()) {
                result.add(new SingleItemLegendPage(new LegendItem(R.string.NowcastSpots, R.drawable.blue_arrow_nowcast, true, true)));
            }

            if (mSettings.isRadar()) {
                // Written just before the legend bitmap is fetched. With both radar and SST on,
                // the stored parameter ends at 3.
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putInt("forecast_map_parameter", 4).commit();
                result.add(new BitmapLegendPage(getForecastLegendBitmap()));
            }
            if (mSettings.isSst()) {
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putInt("forecast_map_parameter", 3).commit();
                result.add(new BitmapLegendPage(getForecastLegendBitmap()));
            }

        }
        return result;
    }
}
