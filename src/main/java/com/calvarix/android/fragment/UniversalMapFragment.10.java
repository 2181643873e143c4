package com.calvarix.android.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.braravio.library.data.ModelRuns;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Map fragment that shows the observation and forecast map layers. The active
 * layer is chosen with {@link #setMode(int)}.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback  {

    /**
     * Static, so the selected mode is shared by every instance and outlives view recreation. It is
     * read in forceFMRefresh to decide whether the area forecast also loads.
     */
    private static int mode = 0;
    public Marker lastSelectedMarker;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private ProgressBar infoProgress;
    private GetForecastMapTask getFMTask;

    private class MapInfoHolder {
        /** Zoom level. */
        double zoom = 0f;

        /** Top latitude. */
        double top = 0f;

        /** Right longitude. */
        double right = 0f;

        /** Bottom latitude. */
        double bottom = 0f;

        /** Left Longitude. */
        double left = 0f;
    }

    // Layers
    public MapSettingsControl mSettings;

    private GroundOverlay groundOverlay;

    private boolean updateOnScroll = true;

    private boolean shouldCenter = false;
    private String selectedModelName;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;
    /**
     * Static, so it points at the seek bar of the most recent instance that set it.
     * calcTimeStepsFromModelsRuns writes its range here.
     */
    private static SeekBar mSeekBar;
    private Bitmap mGroundOverlayBitmap;
    private TextView mapTypeText;

    FlowVizOverlayView overlayFlowView;

    // GA dedup: only fire a Map event when the regional layer actually changes
    private static String lastReportedRegionalProduct = null;
    public static boolean refreshAds = true;

    private View emptyFavoritesView;

    private Spot lastSelectedSpot;

    public interface OnTaskCompleted{
        void onTaskCompleted(String flowUrl);
    }

    /**
     * Switches the visible layer set. Known modes: 0 wind observations, 1 onsite reports, 2 wind
     * forecast, 3 favorites, 4 nowcast, 5 radar, 6 satellite, 7 sea surface temperatures, 8
     * temperature forecast, 9 pressure forecast, 10 nautical charts, 12 flow map, 13 live wind, 14
     * advisories.
     */
    public void setMode(int m) {
        // Stored before the view check, so a call made before the view exists still decides which
        // layers the next refresh loads. Nothing is persisted or redrawn in that case.
        UniversalMapFragment.mode = m;
        if(getView() == null) {
            return;
        }
        if (overlayFlowView != null) {
            overlayFlowView.clear();
        }
        // On the first call the settings come from initSettings(m), and map_settings is not
        // written here.
        if (mSettings == null) {
            initSettings(m);
        }
        else{
            // Each branch sets all twelve flags, so no layer from the previous mode stays on.
            // Values without a branch, such as 11, keep the current flags but are still saved as
            // the mode.
            if (m == 0) {
                // Wind observations
                mSettings.setWeatherStation(true);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 1) {
                // Onsite reports
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(true);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 2) {
                // Wind forecast
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(true);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 12) {
                // Flow map
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(true);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 13) {
                // Live wind
                mSettings.setWeatherStation(true);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(true);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 3) {
                // Favorites: all layers off
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 4) {
                // Nowcast
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(true);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 5) {
                // Radar
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(true);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 6) {
                // Satellite
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(true);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 7) {
                // Sea surface temperatures
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(true);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 8) {
                // Temperature forecast
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(true);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 9) {
                // Pressure forecast
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(true);
                mSettings.setNautical(false);
                mSettings.setNws(false);
            } else if (m == 10) {
                // Nautical charts
                mSettings.setWeatherStation(true);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(true);
                mSettings.setNws(false);
            } else if (m == 14) {
                // Advisories
                mSettings.setWeatherStation(false);
                mSettings.setNowcastSpots(false);
                mSettings.setPoi(false);
                mSettings.setOnsiteReports(false);
                mSettings.setRadar(false);
                mSettings.setSatellite(false);
                mSettings.setSst(false);
                mSettings.setWindforecast(false);
                mSettings.setTempforecast(false);
                mSettings.setPressureforecast(false);
                mSettings.setNautical(false);
                mSettings.setNws(true);
            }
            Gson gson = new Gson();
            String settingsString = gson.toJson(mSettings);
            // commit() writes synchronously, so the saved flags match the map before the redraw
            // below starts.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_settings", settingsString).commit();
        }
        // Saved on every mode change that reaches this point, including modes that left the flags
        // unchanged.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("observation_map_mode", m).commit();
        cancelRequests();
        clearMap(true);
        prepareActionBar();
        changeButtonColorOnTap(m);
        setMapTypeText(m);
        prepareMapView();
        // The selection is dropped on every mode change, and the spot preview is hidden to match.
        lastSelectedMarker = null;
        lastSelectedSpot = null;
        setSpotPreviewVisible(false);
        refreshLastSearch();

        // GA dedup: only send a Map event when the regional product actually changed.
        if (isAdded() && getContext() != null) {
            String currentRegionalProduct = getModeString();
            Log.d("GATest", "setMode: currentMode=" + currentRegionalProduct + " lastReported=" + lastReportedRegionalProduct);
            // A null product string never fires and never replaces the last reported value.
            if (currentRegionalProduct != null && !currentRegionalProduct.equals(lastReportedRegionalProduct)) {
                lastReportedRegionalProduct = currentRegionalProduct;
                Log.d("GATest", "setMode: FIRED Map event for " + currentRegionalProduct);
                AnalyticsHelper.getInstance().logMapEvent("Map", currentRegionalProduct, requireContext());
            } else {
                Log.d("GATest", "setMode: SKIPPED (same layer)");
            }
        }
    }

    /**
     * Show the name of the given map mode.
     * @param mapMode the map mode
     */
    public void setMapTypeText(int mapMode){
        if(mapTypeText == null) return;
        // Mode 0 and any value without a case show the wind map title. Case 11 has a title even
        // though setMode sets no flags for it.
        switch (mapMode) {
            case 1:
                mapTypeText.setText(getString(R.string.OnsiteReports));
                break;
            case 2:
                mapTypeText.setText(getString(R.string.WindForecast));
                break;
            case 3:
                mapTypeText.setText(getString(R.string.Favorites));
                break;
            case 4:
                mapTypeText.setText(getString(R.string.NowcastMap));
                break;
            case 5:
                mapTypeText.setText(getString(R.string.Radar));
                break;
            case 6:
                mapTypeText.setText(getString(R.string.SatelliteMap));
                break;
            case 7:
                mapTypeText.setText(getString(R.string.SeaSurfaceTemperatures));
                break;
            case 8:
                mapTypeText.setText(getString(R.string.TemperatureForecast));
                break;
            case 9:
                mapTypeText.setText(getString(R.string.PressureForecast));
                break;
            case 10:
                mapTypeText.setText(getString(R.string.NauticalCharts));
                break;
            case 11:
                mapTypeText.setText(getString(R.string.CustomizeMap));
                break;
            case 12:
                mapTypeText.setText(R.string.FlowMap);
                break;
            case 13:
                mapTypeText.setText(getString(R.string.LiveWind));
                break;
            case 14:
                mapTypeText.setText(getString(R.string.Advisories));
                break;
            default:
                mapTypeText.setText(getString(R.string.WindMap));
                break;
        }
    }

    public void setShouldUpdateOnScroll(boolean bool) {
        updateOnScroll = bool;
    }

    public void setShouldCenter(boolean shouldCenter) {
        this.shouldCenter = shouldCenter;
    }

    /**
     * Gets a list of timesteps for a given product(s)
     * @param list_of_models_runs
     * @param modelTimeZone
     * @param modelTimeStep
     */
    private void calcTimeStepsFromModelsRuns(ArrayList<ModelRuns> list_of_models_runs, String modelTimeZone, String modelTimeStep){

        // Start of the first run and end of the last run
        String maxStartTime_UTC  = list_of_models_runs.get(0).getStartTimeUtc();
        String minEndTime_UTC  = list_of_models_runs.get(list_of_models_runs.size()-1).getEndTimeUtc();
        Log.d("forecast map activity", maxStartTime_UTC + "|" + minEndTime_UTC);
        int this_time_step;
        // A time step of "-1" means a fixed 3-hour step. Any other value uses the first run's own
        // step, not the value passed in.
        if (modelTimeStep.equalsIgnoreCase("-1")) {
            this_time_step = 3;
        } else {
            this_time_step = list_of_models_runs.get(0).getTimeStep();
        }

        //Start a calendar object
        Calendar cal;

        //Set the time format w/local timezone
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ");
        df.setTimeZone(TimeZone.getTimeZone(modelTimeZone));

        //Set the time format for the tooltip
        SimpleDateFormat df_label = new SimpleDateFormat("EEE d MMM h a z");
        df_label.setTimeZone(TimeZone.getTimeZone(modelTimeZone));

        //Set the time format for the meta label
        SimpleDateFormat df_meta = new SimpleDateFormat("ddMMyyyy");
        df_meta.setTimeZone(TimeZone.getTimeZone(modelTimeZone));

        // Run start and end times are parsed with this numeric-offset pattern. Parse failures
        // leave the dates null, and the lists are then cleared but not refilled.
        SimpleDateFormat df_utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        Date start_date = null;
        Date end_date = null;
        try {
            start_date = df_utc.parse(maxStartTime_UTC);
            end_date = df_utc.parse(minEndTime_UTC);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int iterations = 0;
        if (start_date != null && end_date != null) {
            // Gives one step per whole interval, and the end time itself is excluded. For a
            // 24-hour span and a 3-hour step: 24 / 3 - 1 = 7, the loop runs i = 0..7, and that
            // makes 8 steps labelled +0 to +21 hrs.
            iterations = (hoursBetween(start_date,end_date) / this_time_step) - 1;
        }
        String timeStepLabel;
        String timeStepValue;
        String timeMetaLabel;
        // The lists are cleared before the parse check, so failed parsing leaves them empty while
        // the seek bar keeps its old range.
        validModelTimeSteps.clear();
        validModelTimeStepLabels.clear();
        validModelMetaLabels.clear();
        // Always equals i inside the loop, so the label offset is i * step hours.
        int mod_start_index = 0;
        int additive = 0;
        df.setTimeZone(TimeZone.getTimeZone(modelTimeZone));
        if(start_date!=null && end_date!=null) {
            for (int i = 0; i <= iterations; i++) {
                cal = Calendar.getInstance();
                cal.setTime(start_date);
                cal.add(Calendar.HOUR, (int) (i * this_time_step));
                timeStepLabel = df_label.format(cal.getTime()) + " (+" + mod_start_index * this_time_step + " hrs)";
                timeStepValue = df.format(cal.getTime());
                validModelTimeStepLabels.add(timeStepLabel);
                validModelTimeSteps.add(timeStepValue);

                // Find the first model run that still covers this time step
                for (ModelRuns this_model_run : list_of_models_runs) {

                    Date this_model_start;
                    Date this_model_end;
                    try {
                        this_model_start = df_utc.parse(this_model_run.getStartTimeUtc());
                        this_model_end = df_utc.parse(this_model_run.getEndTimeUtc());
                        int this_modle_iterations = hoursBetween(this_model_start, this_model_end);

                        // additive holds the step count of the last matched run, not a running
                        // total. A step with no matching run adds no meta label, so this list can
                        // end up shorter than the other two.
                        if (mod_start_index <= (additive + (this_modle_iterations / this_time_step))) {
                            timeMetaLabel = selectedModelName + " " + ((this_model_run.getModelRunName()).toUpperCase()) + df_meta.format(cal.getTime());
                            validModelMetaLabels.add(timeMetaLabel);
                            additive = this_modle_iterations / this_time_step;
                            break;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                mod_start_index += 1;
            }

            // Once we've generate the total list of time steps, we can tell the scrubber how many hours it can show
            mSeekBar.setSecondaryProgress(validModelTimeStepLabels.size() - 1);
            mSeekBar.setMax(validModelTimeStepLabels.size() - 1);
        }
    }

    /**
     * Check if a bitmap is valid.
     * @param bitmap The bitmap to be validated.
     * @return True if the bitmap is valid, false otherwise.
     */
    private synchronized boolean hasValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    private void setForecastImage() {
        // Posted to the UI thread because map objects may only be changed there. The isAdded check
        // covers a fragment that detached before the runnable ran.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isAdded()) return;
                synchronized (UniversalMapFragment.this) {
                    // The old overlay is removed first, so at most one forecast image is on the
                    // map.
                    if (groundOverlay != null) {
                        groundOverlay.remove();
                        groundOverlay = null;
                    }

                    float transparency;

                    try {
                        // The stored opacity is 0..100 and becomes a 0..1 transparency, for
                        // example 40 gives 0.4. A missing value or a read error gives 0, which the
                        // Maps API draws fully opaque.
                        transparency = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forecast_map_overlay_opacity", 0) / ((float) 100.0);
                    } catch (Exception e) {
                        transparency = 0f;
                    }

                    setExtMapLayers();

                    if (hasValidBitmap(mGroundOverlayBitmap)){
                        // The image is stretched over the bounds of the camera at drawing time,
                        // not the bounds that were sent with the request.
                        MapInfoHolder info = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());
                        Log.d("mapMinLon", String.valueOf(info.left));
                        Log.d("mapMaxLon", String.valueOf(info.right));
                        Log.d("mapMinLat", String.valueOf(info.bottom));
                        Log.d("mapMaxLat", String.valueOf(info.top));

                        LatLng sw = new LatLng(info.bottom, info.left);
                        LatLng ne = new LatLng(info.top, info.right);
                        LatLngBounds llb = new LatLngBounds(sw, ne);

                        groundOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(mGroundOverlayBitmap))
                                .positionFromBounds(llb)
                                .transparency(transparency)
                                .zIndex(1));
                    }
                    // The progress indicators are hidden even when there was no valid bitmap to
                    // draw.
                    hideProgressBar();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            infoProgress.setVisibility(View.GONE);
                        }
                    });
                    refreshAds();
                }
            }
        });
    }

    /**
     * Requests a new forecast map for the current view. It does nothing without the map, without
     * attachment or without a network connection.
     */
    public void forceFMRefresh(){
        if(mapFragment != null &&  mMap != null && isAdded() && Util.isNetworkConnected(getActivity())){
            emptyFavoritesView.setVisibility(View.GONE);
            MapInfoHolder info = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());

            Log.d("mapMinLon", String.valueOf(info.left));
            Log.d("mapMaxLon", String.valueOf(info.right));
            Log.d("mapMinLat", String.valueOf(info.bottom));
            Log.d("mapMaxLat", String.valueOf(info.top));

            Log.d("in background", info.top + "|" + info.bottom + "|" + info.right + "|" + info.left);

            // Must be called on UI thread
            final String tmpLatitude = String.valueOf(mMap.getCameraPosition().target.latitude);
            final String tmpLongitude = String.valueOf(mMap.getCameraPosition().target.longitude);

            // Must be called on UI thread
            final String tmpZoom = String.valueOf(mMap.getCameraPosition().zoom);
            Log.d("in background", tmpZoom);
            final float screenDensity = getResources().getDisplayMetrics().density;
            Log.d("screen density", "" + screenDensity);
            final View mapLayout = mapFragment.getView();
            // Convert pixels to dp, adding 0.5f for rounding
            final String tmpWidth = String.valueOf((int) ((mapLayout.getWidth() / screenDensity) + 0.5f));
            final String tmpHeight = String.valueOf((int) ((mapLayout.getHeight() / screenDensity) + 0.5f));
            // Only one map task runs at a time. A refresh made while one is running is dropped,
            // not queued.
            if(getFMTask == null || getFMTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (mode == 12 || mode == 13) {
                    // Flow map and live wind also load the area forecast once the map task is done
                    OnTaskCompleted listener = new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(String flowUrl) {
                            GetAreaForecastTask getAreaForecastTask = new GetAreaForecastTask();
                            // The area forecast gets only the first five values, in the same order
                            // as the map task.
                            String[] p = {tmpLatitude, tmpLongitude, tmpZoom, tmpWidth, tmpHeight};
                            getAreaForecastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
                        }
                    };
                    getFMTask = new GetForecastMapTask(true, listener);

                    String mTop = String.valueOf(info.top);
                    String mLeft = String.valueOf(info.left);
                    String mBottom = String.valueOf(info.bottom);
                    String mRight = String.valueOf(info.right);

                    // The task arguments are in a fixed order: latitude, longitude, zoom, width,
                    // height, top, left, bottom, right.
                    getFMTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmpLatitude, tmpLongitude, tmpZoom, tmpWidth, tmpHeight, mTop, mLeft, mBottom, mRight);
                } else {
                    getFMTask = new GetForecastMapTask(false, null);
                    String mTop = String.valueOf(info.top);
                    String mLeft = String.valueOf(info.left);
                    String mBottom = String.valueOf(info.bottom);
                    String mRight = String.valueOf(info.right);

                    getFMTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmpLatitude, tmpLongitude, tmpZoom, tmpWidth, tmpHeight, mTop, mLeft, mBottom, mRight);
                }
            }
        }
    }
}
