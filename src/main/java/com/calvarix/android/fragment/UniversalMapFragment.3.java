package com.calvarix.android.fragment;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.calvarix.android.R;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.OnInfoWindowElemTouchListener;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link UniversalMapFragment#instance} factory method to
 * create an instance of this fragment.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    /**
     * Gates hiding the progress bar when onsite reports arrive.
     */
    private boolean mTileOvelayLoaded = true;

    // flag to say if onsite animation has finished loading initially
    private boolean mSpotOnsiteAnimationLoaded = true;

    // content of the info window
    private RelativeLayout contentLayout;

    // list of map buttons
    private LinearLayout mapButtonsWrapper;
    // buttons
    private RelativeLayout tempForecastWrapper;
    private ImageButton tempForecastButton;
    private View tempForecastDivider;
    private RelativeLayout windForecastWrapper;
    private ImageButton windForecastButton;
    private View windForecastDivider;
    private RelativeLayout pressureForecastWrapper;
    private ImageButton pressureForecastButton;
    private View pressureForecastDivider;
    private RelativeLayout nowcastWrapper;
    private ImageButton nowcastButton;
    private View nowcastDivider;
    private RelativeLayout flowMapWrapper;
    private ImageButton flowMapButton;
    private View flowMapDivider;
    private RelativeLayout liveWindWrapper;
    private ImageButton liveWindButton;
    private View liveWindDivider;
    private RelativeLayout radarWrapper;
    private ImageButton radarButton;
    private View radarDivider;
    private RelativeLayout satWrapper;
    private ImageButton satButton;
    private View satDivider;
    private RelativeLayout sstWrapper;
    private ImageButton sstButton;
    private View sstDivider;
    private RelativeLayout favoritesWrapper;
    private ImageButton favoritesButton;
    private View favoritesDivider;
    private ImageButton windButton;
    private View windDivider;
    private RelativeLayout windWrapper;
    private RelativeLayout nwsWrapper;
    private ImageButton nwsButton;
    private View nwsDivider;
    private RelativeLayout nauticalWrapper;
    private ImageButton nauticalButton;
    private View nauticalDivider;


    // viz mode
    private static int mode;

    // seek bar and its date label
    private static SeekBar mSeekBar ;
    private static TextView mDateTextView;

    private ArrayList<ImageButton> pinnedButtons;
    private Set<String> mapButtons;

    /**
     * Static, so the timeline is shared across instances.
     */
    public static ArrayList<Date> dateValues;
    public static Date currentDateValue;

    // map
    private GoogleMap mMap;
    public MapSettingsControl mSettings;
    private ClusterManager<OnsiteReportGet> clusterManager;
    private ImageManager imageManager;
    private boolean isCleared;

    // info window
    private MapWrapperLayout mapWrapperLayout;
    private ViewGroup infoWindow;

    private TextView title;
    private TextView windSpeed;
    private TextView date;
    private TextView info;
    private ProgressBar infoProgress;
    private TextView mainTitle;

    /**
     * Kept so a pending request can be cancelled when another marker is tapped.
     */
    private AsyncTask modelDataByLatLonReuest;
    private String activeModelTimeStep;
    private String selectedModelId;
    private boolean updateForecastInfo;

    private Spot forecastSpot;

    private OnInfoWindowElemTouchListener saveSpotBtnListener;

    // an info window adapter for displaying forecast
    private GoogleMap.InfoWindowAdapter forecastInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        // Never reached, because getInfoWindow always returns a non-null view. The map only falls
        // back to getInfoContents when getInfoWindow returns null.
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        @Override
        public View getInfoWindow(final Marker marker) {

            // Binds the save button listener to this marker, so a tap acts on the marker whose
            // window is open.
            saveSpotBtnListener.setMarker(marker);

            mainTitle.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            windSpeed.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);

            mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);

            // Stays -1 when selectedModelId is null or not a number, and -1 is then passed to the
            // request.
            int modelid = -1;
            try {
                modelid = Integer.parseInt(selectedModelId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (updateForecastInfo) {
                // Cancels the request still pending for an earlier marker, so its response cannot
                // overwrite the window for the marker now tapped.
                if (modelDataByLatLonReuest != null)
                    modelDataByLatLonReuest.cancel(true);

                title.setText("");
                windSpeed.setText("");
                date.setText("");
                info.setText("");

                // The content stays hidden until the response arrives, and the handler makes it
                // visible again.
                contentLayout.setVisibility(View.INVISIBLE);

                // The Handler is built on the thread running getInfoWindow, so replies are handled
                // on that thread's looper. This is why the callback can touch views directly.
                modelDataByLatLonReuest = com.braravio.library.request.RequestManager.getInstance().getModelDataByLatLon(getActivity(), WFConfig.apiKey, marker.getPosition().latitude,
                        marker.getPosition().longitude, modelid, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        if (infoProgress != null) {
                            infoProgress.setVisibility(View.GONE);
                        }
                        if (contentLayout != null) {
                            contentLayout.setVisibility(View.VISIBLE);
                        }

                        // msg.obj must be a List<ModelData> with at least two entries. Only the
                        // second entry is read, and a null there leaves the window hidden text
                        // unchanged.
                        List<ModelData> modelDatas = (List<ModelData>) msg.obj;
                        ModelData modelData = modelDatas.get(1);

                        if (modelData == null)
                            return;

                        ArrayList<ModelDataObject> values = modelData.getModelData();

                        title.setText(R.string.forecasted_wind);
                        // activeModelTimeStep is parsed with the device zone and re-formatted in
                        // UTC, so it matches model_run_time_utc strings. For example, an offset of
                        // -0500 becomes +0000 with the hour moved forward by 5.
                        SimpleDateFormat activeParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                        SimpleDateFormat dateOutputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                        dateOutputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                        try {
                            String currentTargetTS = dateOutputFormatter.format(activeParser.parse(activeModelTimeStep));

                            // find the entry matching the active time step
                            int itr = 0;
                            // Linear search for the active time step. If nothing matches, itr ends
                            // equal to values.size().
                            for (ModelDataObject mdo : values) {
                                if (mdo.getModel_run_time_utc().equals(currentTargetTS)) {
                                    break;
                                }
                                itr++;
                            }

                            // Falls back to the first entry when no time step matches, so values
                            // must hold at least one entry.
                            ModelDataObject toUse;
                            if (itr < values.size()) {
                                toUse = values.get(itr);
                            } else {
                                toUse = values.get(0);
                            }

                            double windSpeedVal = toUse.getWind_speed();
                            String windspeedTxt = toUse.getWind_dir_text();
                            SimpleDateFormat forecastedDayFormatter = new SimpleDateFormat("E dd MMM yyyy");
                            String day = forecastedDayFormatter.format(dateOutputFormatter.parse(toUse.getModel_run_time_utc()));
                            String infoTxt = String.format("%s %s %s", modelData.getModelName(),
                                    toUse.getModel_run_name(), day);

                            SimpleDateFormat titleDateFormatter = new SimpleDateFormat("E dd MMM h a");
                            String datetxt = titleDateFormatter.format(dateOutputFormatter.parse(toUse.getModel_run_time_utc()));

                            // The unit label comes from the preference and defaults to "mph" when
                            // unset. The speed value is shown as delivered and is not converted
                            // here.
                            String windUnit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                                    .getString("wind_speed_unit", "mph");
                            windSpeed.setText(String.format("%.1f %s %s",
                                    windSpeedVal, windUnit, windspeedTxt));
                            date.setText(datetxt);
                            info.setText(infoTxt);

                            // create a spot-like object
                            forecastSpot = new Spot();
                            // Locale.US keeps the decimal separator a dot whatever the device
                            // locale. For example, 12.3456 and -7.5 give "(12.346,-7.500)".
                            forecastSpot.setName(String.format(Locale.US, "(%.3f,%.3f)",
                                    marker.getPosition().latitude, marker.getPosition().longitude));
                            forecastSpot.setType(-1);
                            forecastSpot.setLatitude(marker.getPosition().latitude);
                            forecastSpot.setLongitude(marker.getPosition().longitude);
                            forecastSpot.setTimestampByString(toUse.getModel_run_time_utc());
                            forecastSpot.setWindSpeedAvg(toUse.getWind_speed());
                            forecastSpot.setWindDirectionDeg(toUse.getWind_dir());
                            forecastSpot.setWindDirectionTxt(toUse.getWind_dir_text());
                            forecastSpot.setAirTemp(toUse.getTemperature());

                            forecastSpot.setWindDesc("");

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Clearing updateForecastInfo before re-showing is what stops a loop.
                        // showInfoWindow calls getInfoWindow again, and with the flag false it
                        // returns the filled infoWindow without starting another request. Without
                        // this step, every response would trigger a new request.
                        if (marker.isInfoWindowShown()) {
                            updateForecastInfo = false;
                            // this will loop back into here
                            marker.hideInfoWindow();
                            marker.showInfoWindow();
                        }

                    }
                });
            }
            return infoWindow;
        }
    };

    // broadcast receiver to check features
    private BroadcastReceiver updateAvailableFeaturesListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkFeatures();
        }
    };

    private GetOnsiteReportsRequest.IOnGetOnsiteReportsListener onsiteReportsListener = new GetOnsiteReportsRequest.IOnGetOnsiteReportsListener() {
        @Override
        public void onGetOnsiteReports(List<OnsiteReportGet> reports) {


            // The shared progress bar is hidden only once the tile overlay has loaded. The info
            // progress bar is changed through the main looper, so the view is touched on the UI
            // thread whichever thread delivers the reports.
            if (mTileOvelayLoaded == true) {
            hideProgressBar();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    infoProgress.setVisibility(View.GONE);
                }
            });
            }

            // This flag is set even when the fragment is detached and the method returns next.
            mSpotOnsiteAnimationLoaded = true;
            if (!isAdded() || getActivity() == null)
                return;

            if (refreshAds){
                refreshAds();
            }
            // update the markers
            if (!isCleared) {
                clearMap(false);
                isCleared = true;
            }

            // execute
            updateOnsiteTask = new UpdateOnsiteTask(getActivity(),
                    imageManager, reports, clusterManager, onsiteReportsListener);
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
            // AsyncTasks on the default serial executor.
            updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }

        @Override
        public void onOnsiteReportLoaded(OnsiteReportGet report) {
            insteadOfZoom();
            mSpotOnsiteAnimationLoaded = true;
        }
    };

    private UpdateOnsiteTask updateOnsiteTask;

    public static boolean refreshAds = true;

    // bottom sheet
    MapModeBottomSheetFragment mapBottomSheet;
    MapTypeBottomSheetFragment mapTypeBottomSheet;

    public void resumeFlowIfNeeded(){
        // 12 and 13 are the flow map and live wind modes, as forecastInitiatorForMode shows.
        if ((getMode() == 12 || getMode() ==13) && overlayFlowView != null){
            overlayFlowView.resume();
        }
    }

    // forecast model bottom sheet fragment
    ForecastModelBottomSheetFragment forecastModelBottomSheet;

    FlowVizOverlayView overlayFlowView;

    // factory
    public static UniversalMapFragment instance(int analysisMode) {

        // create fragment
        UniversalMapFragment fragment = new UniversalMapFragment();

        // set bundle arguments
        Bundle args = new Bundle();
        // A negative mode means use the stored "observation_map_mode", which defaults to 0.
        if (analysisMode < 0) {
            // fall back on the stored map mode
            analysisMode = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                    .getInt("observation_map_mode", 0);
        }
        args.putInt("mode_key",analysisMode);
        // set the arguments
        fragment.setArguments(args);

        // set viz mode (to coordinate between fragments)
        mode = analysisMode;

        // Modes 5 and 6 reset the seek bar to 24. This happens only if a seek bar already exists
        // from an earlier view.
        if (analysisMode == 5 || analysisMode == 6) {
            // set seek bar progress
            if (mSeekBar != null) {
                mSeekBar.setProgress(24);
                mSeekBar.setSecondaryProgress(0);
            }
        }
        return fragment;
    }

    private Boolean isForecastMode(){
        // Mode 11 counts as forecast only when a wind, temperature or pressure forecast setting is
        // on. mSettings is read only in that case.
        return ( mode == 2 || mode == 12 ||  mode == 9 || mode == 8  ||
                (mode == 11  && (mSettings.isWindforecast() || mSettings.isTempforecast() ||
                        mSettings.isPressureforecast() )));
    }

    /**
     * A progress value past the end of dateValues changes nothing. dateValues and mDateTextView
     * must already be set.
     */
    public static void updateDateTextViewExternal(int progress){
        // pull date
        if (dateValues.size() <= progress)
            return;
        currentDateValue = dateValues.get(progress);

        // pull text
        String datetxt = Utils.getVisibleFormattedRadarTimeString (currentDateValue);

        // set in view
        mDateTextView.setText(datetxt);
    }

    /**
     * Integer division truncates toward zero, so 90 minutes gives 1. The result is negative when
     * d2 is before d1.
     */
    private static int hoursBetween(Date d1, Date d2) {
        return (int)( (d2.getTime() - d1.getTime()) / (1000 * 60 * 60));
    }

    /**
     * The flow animation is paused before the sheet opens. The isAdded check keeps a sheet that is
     * already showing from being shown twice.
     */
    private void loadMapOptionsSheet(){
        pauseFlowIfNeeded();
        if( ! mapBottomSheet.isAdded() )
            mapBottomSheet.show( getChildFragmentManager(), "bottom sheet message");

    }

    private void pauseFlowIfNeeded() {
        if (overlayFlowView != null) {
            overlayFlowView.pause();
        }
    }

    private void loadMapSettings(){
        pauseFlowIfNeeded();
        if( ! mapTypeBottomSheet.isAdded() )
            mapTypeBottomSheet.show( getChildFragmentManager(), "bottom sheet message");
    }

    /**
     * Any mode not listed gives an empty initiator.
     */
    private String forecastInitiatorForMode() {
        switch (mode) {
            case 2:
                return "Wind_Forecast_Map";
            case 8:
                return "Forecast_Temperature_Map";
            case 9:
                return "Forecast_Pressure_Map";
            case 12:
                return "Flow_Map";
            case 13:
                return "Live_Wind_Map";
            default:
                return "";
        }
    }
    private void showForecastModels(){
        pauseFlowIfNeeded();
        if( ! forecastModelBottomSheet.isAdded() ) {
            if (mMap != null) {
                // Sent as "lat,lon,zoom", for example "12.5,-7.25,10.0". If the map is not ready
                // yet, the previous value is kept.
                forecastModelBottomSheet.forecastMapLocation = mMap.getCameraPosition().target.latitude + "," + mMap.getCameraPosition().target.longitude +
                        "," + mMap.getCameraPosition().zoom;
            }
                forecastModelBottomSheet.forecastInitiator = forecastInitiatorForMode();

            forecastModelBottomSheet.show(getChildFragmentManager(), "bottom sheet message");
        }
    }
    /**
     * A null pin set hides the whole button bar. Otherwise each button is shown or hidden by its
     * tag, and the checks run in a fixed order that also sets the order of pinnedButtons.
     */
    public void setUpMapButtons() {

        mapButtons = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet("ButtonPins", null);
        // reset the button Wrappers List
        if (pinnedButtons == null) {
            pinnedButtons = new ArrayList<>();
        } else {
            pinnedButtons.clear();
        }


        if (mapButtons != null) {
            // counter is compared with the set size so the divider of the last pinned button is
            // hidden. If the set holds a tag no button carries, counter never reaches the size and
            // every divider stays.
            int numberOfButtons = mapButtons.size();
            int counter = 0;
            // show the button wrapper
            mapButtonsWrapper.setVisibility(View.VISIBLE);

            if (mapButtons.contains(windForecastButton.getTag())) {
                windForecastWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(windForecastButton);
                counter++;
                if(counter == numberOfButtons){
                    windForecastDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                windForecastWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(tempForecastButton.getTag())) {
                tempForecastWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(tempForecastButton);
                counter++;
                if(counter == numberOfButtons){
                    tempForecastDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                tempForecastWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(pressureForecastButton.getTag())) {
                pressureForecastWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(pressureForecastButton);
                counter++;
                if(counter == numberOfButtons){
                    pressureForecastDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                pressureForecastWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(windButton.getTag())) {
                windWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(windButton);

                counter++;
                if(counter == numberOfButtons){
                    windDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                windWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(nowcastButton.getTag())) {
                nowcastWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(nowcastButton);
                counter++;
                if(counter == numberOfButtons){
                    nowcastDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                nowcastWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(flowMapButton.getTag())) {
                flowMapWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(flowMapButton);
                counter++;
                if(counter == numberOfButtons){
                    flowMapDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                flowMapWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(liveWindButton.getTag())) {
                liveWindWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(liveWindButton);
                counter++;
                if(counter == numberOfButtons){
                    liveWindDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                liveWindWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(radarButton.getTag())) {
                radarWrapper.setVisibility(View.VISIBLE) ;
                pinnedButtons.add(radarButton);
                counter++;
                if(counter == numberOfButtons){
                    radarDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                radarWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(satButton.getTag())) {
                satWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(satButton);
                counter++;
                if(counter == numberOfButtons){
                    satDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                satWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(sstButton.getTag())) {
                sstWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(sstButton);
                counter++;
                if(counter == numberOfButtons){
                    sstDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                sstWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(favoritesButton.getTag())) {
                favoritesWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(favoritesButton);
                counter++;
                if(counter == numberOfButtons){
                    favoritesDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                favoritesWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(nauticalButton.getTag())) {
                nauticalWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(nauticalButton);
                counter++;
                if(counter == numberOfButtons){
                    nauticalDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                nauticalWrapper.setVisibility(View.GONE);
            }
            if (mapButtons.contains(nwsButton.getTag())) {
                nwsWrapper.setVisibility(View.VISIBLE);
                pinnedButtons.add(nwsButton);
                counter++;
                if(counter == numberOfButtons){
                    nwsDivider.setVisibility(View.INVISIBLE);
                }
            } else {
                nwsWrapper.setVisibility(View.GONE);
            }
            changeButtonColorOnTap(mode);
        } else {
            mapButtonsWrapper.setVisibility(View.GONE);
        }
    }
    /**
     * mSeekBar must already exist.
     */
    public static void updateSeekBarExternal(int progress){
        mSeekBar.setProgress(progress);

    }

    /**
     * Returns without a dialog when the fragment has no context.
     */
    private void showMembershipRequiredDialog() {
        if (getContext() == null)
            return;

        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.membership_required_dialog);
        dialog.setCancelable(true);
        // A transparent window background lets the layout's own shape show.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The dialog is dismissed before moving to settings.
        dialog.findViewById(R.id.membership_sign_in_button).setOnClickListener(view -> {
            dialog.dismiss();
            fragmentLoader.replaceFragment(new SettingsFragment());
        });

        dialog.findViewById(R.id.membership_cancel_button).setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }
}
