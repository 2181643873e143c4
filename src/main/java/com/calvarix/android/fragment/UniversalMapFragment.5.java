package com.calvarix.android.fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.tabs.TabLayout;
import com.braravio.library.data.Models;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.AutoUpdateService;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.support.SwipeDismissTouchListener;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    public static ArrayList<String> dateStrings;
    public static ArrayList<Date> dateValues;

    private static TextView mDateTextView;
    private static SeekBar mSeekBar;

    public static SavedMap sSavedMap;

    public static Date currentDateValue;

    private LinearLayout layout;

    private boolean isNotMoved, isLoading;

    private static int mode;
    private ProgressBar infoProgress;

    TileOverlay[] radarOverlayArray;
    private String activeModelTimeStep;
    private ConstraintLayout sliderWrapperLayout;

    public static boolean sLoadNewSettings;

    public static boolean sLoadSavedMap;
    public MapSettingsControl mSettings;

    private ImageManager imageManager;
    private CustomAnimationView customAnimationView;

    private Spot lastSelectedSpot;

    private RelativeLayout rlLegend;
    private TabLayout tabLayout;
    private List<LegendPage> legendPages = new ArrayList<>();
    private LegendAdapter legendAdapter;

    private Handler radarHandler = new Handler();

    private View radarTopLayout;
    private View radarBottomLayout;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private LocationManager mlocManager;

    private LayoutInflater mInflater;
    private MapWrapperLayout mapWrapperLayout;
    private AdManagerAdView mBannerView;
    private WebView mAdsView;
    private ConstraintLayout upgradeLayout;
    private TextView upgradeButtonText;

    private EditText mSearchView;
    private RelativeLayout mSaveMapLayout;
    private EditText mSaveMapViewTxt;
    private String mSaveMapText;
    private String mActionbarText;
    private boolean isInfoLoadedDialog;
    private boolean isSearchDialog;
    private boolean isSaveMapDialog;
    private boolean isOutside;
    private String map_overlay;

    private View emptyFavoritesView;
    private View blockerView;
    private View markerView;

    private ImageButton favoritesButton;
    private View favoritesDivider;
    private RelativeLayout favoritesWrapper;
    private ImageButton flowMapButton;
    private View flowMapDivider;
    private RelativeLayout flowMapWrapper;
    private ImageButton windForecastButton;
    private View windForecastDivider;
    private RelativeLayout windForecastWrapper;
    private ImageButton tempForecastButton;
    private View tempForecastDivider;
    private RelativeLayout tempForecastWrapper;
    private ImageButton pressureForecastButton;
    private View pressureForecastDivider;
    private RelativeLayout pressureForecastWrapper;
    private ImageButton windButton;
    private View windDivider;
    private RelativeLayout windWrapper;
    private ImageButton liveWindButton;
    private View liveWindDivider;
    private RelativeLayout liveWindWrapper;
    private ImageButton nowcastButton;
    private View nowcastDivider;
    private RelativeLayout nowcastWrapper;
    private ImageButton radarButton;
    private View radarDivider;
    private RelativeLayout radarWrapper;
    private ImageButton satButton;
    private View satDivider;
    private RelativeLayout satWrapper;
    private ImageButton sstButton;
    private View sstDivider;
    private RelativeLayout sstWrapper;
    private ImageButton nwsButton;
    private View nwsDivider;
    private RelativeLayout nwsWrapper;
    private ImageButton nauticalButton;
    private View nauticalDivider;
    private RelativeLayout nauticalWrapper;

    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private LinearLayout zoomButtonsWrapper;
    private View zoomBottomMargin;
    private View settingsBottomMargin;

    private TextView mapTypeText;
    private TextView mapModelText;
    private LinearLayout mapModelTextLayout;
    private TextView forecastDateSublabel;

    ConstraintLayout mapTypeButton;
    private ImageButton mapSettingsButton;

    private ImageView stepBackButton;
    private ImageView stepAheadButton;
    private ImageButton playPauseButton;

    private List<String> modelNames;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> modelIds;
    private List<String> validModelMetaLabels;
    private String selectedModelName;
    private String selectedModelId;
    public ArrayList<Models> forecastModels;

    public Marker lastSelectedMarker;

    private LinearLayout mapButtonsWrapper;
    ProfilesBottomSheetFragment profilesBottomSheetFragment;
    MapModeBottomSheetFragment mapBottomSheet;
    MapTypeBottomSheetFragment mapTypeBottomSheet;
    ForecastModelBottomSheetFragment forecastModelBottomSheet;
    MapCustomizeFragment mapCustomizeBottomSheetFragment;

    private Intent autoRefreshIntent;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * flag is set before the refresh so that the refresh can tell it came from the auto-update
     * service.
     */
    private Handler autoRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            isAutorefreshing = true;
            refreshLastSearch();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        mInflater = inflater;
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Mode 7, which the SST button sets only for signed-in users, is never restored from
        // preferences. A saved 7 falls back to mode 0.
        mode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("observation_map_mode", 0);
        if (mode == 7)
            mode = 0;

        final View v = inflater.inflate(R.layout.observation_fragment, container, false);

        if (actionBarHolder != null) {
            actionBarHolder.headerLogo.setVisibility(View.GONE);
            actionBarHolder.headerIcon.setVisibility(View.GONE);
        }

        mSearchView = (EditText) inflater.inflate(R.layout.search_dialog, null);

        //Save Map Layout
        mSaveMapLayout = (RelativeLayout) inflater.inflate(R.layout.save_map_dialog, null);
        mSaveMapViewTxt = mSaveMapLayout.findViewById(R.id.save_map_txt);

        // Dialog text is restored only when the matching dialog flag was set, so a stale value is
        // never shown for a closed dialog.
        if (savedInstanceState != null) {
            isInfoLoadedDialog = savedInstanceState.getBoolean("isInfoLoadedDialog");
            isSearchDialog = savedInstanceState.getBoolean("isSearchDialog");

            if (isSearchDialog)
                mActionbarText = savedInstanceState.getString("mActionbarText");

            isSaveMapDialog = savedInstanceState.getBoolean("isSaveMapDialog");

            if (isSaveMapDialog)
                mSaveMapText = savedInstanceState.getString("mSaveMapViewTxt");

            isOutside = savedInstanceState.getBoolean("isOutside", false);
            mSettings = (MapSettingsControl) savedInstanceState.getSerializable("mSettings");
        }

        // Fullscreen is forced only in portrait; landscape keeps the status bar.
        if (!Util.isLandscape(getActivity()))
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Cached radar tiles are deleted every time the view is created, so frames from an earlier
        // session are never reused.
        Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/RADAR"));

        map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "none");

        autoRefreshIntent = new Intent(getActivity(), AutoUpdateService.class);
        // The Messenger wraps autoRefreshHandler, so AutoUpdateService can post messages back to
        // this fragment.
        autoRefreshIntent.putExtra("com.calvarix.android.autoupdateservice.EXTRA_MESSENGER", new Messenger(autoRefreshHandler));

        emptyFavoritesView = v.findViewById(R.id.emptyListView);
        fixBackgroundRepeat(emptyFavoritesView);

        customAnimationView = v.findViewById(R.id.anim_view);
        customAnimationView.setImageManager(imageManager);

        customAnimationView.setVisibility(View.GONE);

        // The saved map's position has to be written before the preferences are read a few lines
        // down, so the camera starts on the saved map. commit() writes synchronously, so the read
        // that follows sees the new values.
        if (sLoadSavedMap) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putFloat("last_lat", (float) sSavedMap.getLat())
                    .putFloat("last_lon", (float) sSavedMap.getLon())
                    .putFloat("last_zoom", sSavedMap.getZoom())
                    .commit();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With nothing saved, the camera opens at latitude 0, longitude 0 and zoom 0, with no tilt
        // or bearing.
        LatLng lastLatLng = new LatLng(prefs.getFloat("last_lat", 0),
                prefs.getFloat("last_lon", 0));

        GoogleMapOptions mapOps = new GoogleMapOptions();
        mapOps.camera(new CameraPosition(lastLatLng,
                prefs.getFloat("last_zoom", 0),
                prefs.getFloat("last_tilt", 0),
                prefs.getFloat("last_bearing", 0)
        ));


        String map_type = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite");
        Log.d("map_type", map_type + "");
        // Preference values are compared, ignoring case, against localized strings. "Terrain" maps
        // to the hybrid map type. Any value that matches none of them leaves the default type of
        // GoogleMapOptions.
        if (map_type.equalsIgnoreCase(getString(R.string.Satellite)))
            mapOps.mapType(GoogleMap.MAP_TYPE_SATELLITE);
        else if (map_type.equalsIgnoreCase(getString(R.string.Map)))
            mapOps.mapType(GoogleMap.MAP_TYPE_NORMAL);
        else if (map_type.equalsIgnoreCase(getString(R.string.settings_map_type_terrain)))
            mapOps.mapType(GoogleMap.MAP_TYPE_HYBRID);

        mapFragment = SupportMapFragment.newInstance(mapOps);

        Log.d("", "MultiFlipperMap in Universal  mapView = v.findViewById(R.id.MultiFlipperMap);");
        v.findViewById(R.id.MultiFlipperMap);
        // Any map fragment already in the container, for example one restored after recreation, is
        // removed in the same transaction, so only the new map stays in the container.
        Fragment curFrag = getChildFragmentManager().findFragmentById(R.id.MultiFlipperMap);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (curFrag != null)
            ft.remove(curFrag);
        Log.d("", "MultiFlipperMap in Universal  ft.add(R.id.MultiFlipperMap, mapFragment)");
        ft.add(R.id.MultiFlipperMap, mapFragment).commit();

        //requires to be asynchronous
        mapFragment.getMapAsync(this);

        updateMapType();

        // Settings are rebuilt when a reload was requested or when nothing was restored from the
        // saved state.
        if (sLoadNewSettings || mSettings == null)
            initSettings(getMode());

        layout = (LinearLayout) v.findViewById(R.id.linearLayout);
        mBannerView = v.findViewById(R.id.Advertisement);

        mAdsView = (WebView) v.findViewById(R.id.PartnerAds);

        mapWrapperLayout = v.findViewById(R.id.map_relative_layout);
        mapTypeButton = v.findViewById(R.id.map_type_button);
        mapTypeButton.setOnClickListener(clickedView -> {
            AnalyticsHelper.getInstance().logMapActionEvent(
                    "Show_Map_Regional_Products",
                    "Map_Button",
                    getContext()
            );
            loadMapOptionsSheet();
        });

        mapSettingsButton = v.findViewById(R.id.map_settings_button);
        mapSettingsButton.setOnClickListener(clickedView -> {
            AnalyticsHelper.getInstance().logScreenEvent(
                    "Show_Map_Settings",
                    "Show_Map_Settings",
                    null, null,
                    getContext()
            );
            loadMapSettings();
        });

        infoProgress = v.findViewById(R.id.DetailSpinningWheel);
        infoProgress.setVisibility(View.GONE);

        zoomInButton = v.findViewById(R.id.zoom_in_button);
        zoomInButton.setOnClickListener(clickedView -> {
            mMap.animateCamera(CameraUpdateFactory.zoomIn());
        });

        zoomOutButton = v.findViewById(R.id.zoom_out_button);
        zoomOutButton.setOnClickListener(clickedView -> {
            mMap.animateCamera(CameraUpdateFactory.zoomOut());
        });

        sliderWrapperLayout = v.findViewById(R.id.map_slider);

        blockerView = v.findViewById(R.id.blocker_view);
        blockerView.setFocusable(true);
        blockerView.setClickable(true);

        markerView = v.findViewById(R.id.view_spot);


        String hideAds = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("hide_ads", "0");

        // With ads hidden, the ad strip is removed and the views above it get fixed bottom margins
        // instead. Values are in dp and are converted to pixels by display density; for example,
        // 72 dp at density 3.0 is 216 px.
        if (hideAds.equalsIgnoreCase("1")) {
            layout.setVisibility(View.GONE);
            float scale = getResources().getDisplayMetrics().density;

            ViewGroup.MarginLayoutParams blockerViewLayoutParams =
                    (ViewGroup.MarginLayoutParams) blockerView.getLayoutParams();
            blockerViewLayoutParams.bottomMargin = (int) (57 * scale);
            blockerView.setLayoutParams(blockerViewLayoutParams);

            ViewGroup.MarginLayoutParams mapTypeButtonLayoutParams =
                    (ViewGroup.MarginLayoutParams) mapTypeButton.getLayoutParams();
            mapTypeButtonLayoutParams.bottomMargin = (int) (72 * scale);
            mapTypeButton.setLayoutParams(mapTypeButtonLayoutParams);

            ViewGroup.MarginLayoutParams mapSliderParams =
                    (ViewGroup.MarginLayoutParams) sliderWrapperLayout.getLayoutParams();
            mapSliderParams.bottomMargin = (int) (72 * scale);
            sliderWrapperLayout.setLayoutParams(mapSliderParams);


            ViewGroup.MarginLayoutParams markerViewLayoutParams =
                    (ViewGroup.MarginLayoutParams) markerView.getLayoutParams();
            markerViewLayoutParams.bottomMargin = (int) (56 * scale);
            markerView.setLayoutParams(markerViewLayoutParams);

        } else {
            // With ads shown, the banner is requested and the partner web view stays hidden.
            layout.setVisibility(View.VISIBLE);
            mAdsView.setVisibility(View.GONE);

            requestBanner();
        }

        flowMapButton = v.findViewById(R.id.flow_map_button);
        // The view id is overwritten with the mode number this button selects, so the id and the
        // mode passed to changeButtonColorOnTap and setMode stay equal. After this, findViewById
        // with the layout id no longer finds the button. The same holds for every mode button
        // below.
        flowMapButton.setId(12);
        flowMapButton.setOnClickListener(view12 -> {
            changeButtonColorOnTap(12);
            setMode(12);
        });
        flowMapWrapper = v.findViewById(R.id.flow_map_wrapper);
        flowMapDivider = v.findViewById(R.id.flow_map_divider);

        windForecastButton = v.findViewById(R.id.wind_forecast_button);
        windForecastButton.setId(2);
        windForecastButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(2);
            setMode(2);
        });
        windForecastWrapper = v.findViewById(R.id.wind_forecast_wrapper);
        windForecastDivider = v.findViewById(R.id.wind_forecast_divider);

        tempForecastButton = v.findViewById(R.id.temp_forecast_button);
        tempForecastButton.setId(8);
        tempForecastButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(8);
            setMode(8);
        });
        tempForecastWrapper = v.findViewById(R.id.temp_forecast_wrapper);
        tempForecastDivider = v.findViewById(R.id.temp_forecast_divider);

        pressureForecastButton = v.findViewById(R.id.pressure_forecast_button);
        pressureForecastButton.setId(9);
        pressureForecastButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(9);
            setMode(9);
        });
        pressureForecastWrapper = v.findViewById(R.id.pressure_forecast_wrapper);
        pressureForecastDivider = v.findViewById(R.id.pressure_forecast_divider);


        windButton = v.findViewById(R.id.wind_button);
        windButton.setId(0);
        windButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(0);
            setMode(0);
        });
        windWrapper = v.findViewById(R.id.wind_wrapper);
        windDivider = v.findViewById(R.id.wind_divider);

        liveWindButton = v.findViewById(R.id.live_wind_button);
        liveWindButton.setId(13);
        liveWindButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(13);
            setMode(13);
        });
        liveWindWrapper = v.findViewById(R.id.live_wind_wrapper);
        liveWindDivider = v.findViewById(R.id.live_wind_divider);

        nowcastWrapper = v.findViewById(R.id.nowcast_wrapper);
        nowcastDivider = v.findViewById(R.id.nowcast_divider);
        nowcastButton = v.findViewById(R.id.nowcast_button);
        nowcastButton.setId(4);
        nowcastButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(4);
            setMode(4);
        });


        radarButton = v.findViewById(R.id.radar_button);
        radarButton.setId(5);
        radarButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(5);
            setMode(5);
        });
        radarWrapper = v.findViewById(R.id.radar_wrapper);
        radarDivider = v.findViewById(R.id.radar_divider);


        satButton = v.findViewById(R.id.satellite_button);
        satButton.setId(6);
        satButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(6);
            setMode(6);
        });
        satWrapper = v.findViewById(R.id.satellite_wrapper);
        satDivider = v.findViewById(R.id.satellite_divider);

        sstButton = v.findViewById(R.id.sst_button);
        sstButton.setId(7);
        sstButton.setOnClickListener(view1 -> {
            // The click can arrive after the fragment is detached, when there is no context to
            // query sign-in state. SST, favorites and nautical modes all require a signed-in user;
            // otherwise the membership dialog is shown and the mode is left unchanged.
            if (getContext() == null)
                return;

            if (!RequestManager.getInstance(getContext()).isSignedIn()) {
                showMembershipRequiredDialog();
            } else {
                changeButtonColorOnTap(7);
                setMode(7);
            }

        });
        sstWrapper = v.findViewById(R.id.sst_wrapper);
        sstDivider = v.findViewById(R.id.sst_divider);

        favoritesButton = v.findViewById(R.id.favorites_button);
        favoritesButton.setId(3);
        favoritesButton.setOnClickListener(view1 -> {
            if (getContext() == null)
                return;

            if (!RequestManager.getInstance(getContext()).isSignedIn()) {
                showMembershipRequiredDialog();
            } else {
                changeButtonColorOnTap(3);
                setMode(3);
            }
        });


        favoritesWrapper = v.findViewById(R.id.favorites_wrapper);
        favoritesDivider = v.findViewById(R.id.favorites_divider);

        nwsButton = v.findViewById(R.id.nws_button);
        nwsButton.setId(14);
        nwsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeButtonColorOnTap(14);
                setMode(14);
            }
        });
        nwsWrapper = v.findViewById(R.id.nws_wrapper);
        nwsDivider = v.findViewById(R.id.nws_divider);

        nauticalButton = v.findViewById(R.id.nautical_button);
        nauticalButton.setId(10);
        nauticalButton.setOnClickListener(view1 -> {
            if (getContext() == null)
                return;

            if (!RequestManager.getInstance(getContext()).isSignedIn()) {
                showMembershipRequiredDialog();
            } else {
                changeButtonColorOnTap(10);
                setMode(10);
            }

        });
        nauticalWrapper = v.findViewById(R.id.nautical_wrapper);
        nauticalDivider = v.findViewById(R.id.nautical_divider);

        zoomButtonsWrapper = v.findViewById(R.id.map_zoom_wrapper);
        mapButtonsWrapper = v.findViewById(R.id.map_type_buttons);
        zoomBottomMargin = v.findViewById(R.id.zoom_bottom_margin);
        settingsBottomMargin = v.findViewById(R.id.settings_bottom_margin);
        setUpMapButtons();
        toggleZoom();

        mapTypeText = v.findViewById(R.id.map_type_text);
        setMapTypeText(mode);

        mapTypeText.setOnClickListener(clickedView -> {
            AnalyticsHelper.getInstance().logMapActionEvent(
                    "Show_Map_Regional_Products",
                    "Map_Name",
                    getContext()
            );
            loadMapOptionsSheet();
        });

        mapModelText = v.findViewById(R.id.map_model_text);
        mapModelTextLayout = v.findViewById(R.id.map_model_text_layout);

        mapModelText.setOnClickListener(clickedView -> {
            // The model label opens the forecast model list in forecast modes and in mode 13. In
            // mode 3 it opens the profiles sheet, which is created at the end of this method,
            // before any tap can arrive.
            if (isForecastMode() || mode == 13) {
                showForecastModels();
            } else if (mode == 3) {
                profilesBottomSheetFragment.show(getChildFragmentManager(), "bottom sheet message");
            }
        });


        // The lists are wrapped as synchronized, so single calls on them are thread-safe.
        // Iterating over them still needs an explicit lock.
        modelNames = Collections.synchronizedList(new LinkedList<String>());
        modelIds = Collections.synchronizedList(new LinkedList<String>());
        validModelTimeSteps = Collections.synchronizedList(new LinkedList<String>());
        validModelTimeStepLabels = Collections.synchronizedList(new LinkedList<String>());
        validModelMetaLabels = Collections.synchronizedList(new LinkedList<String>());
        selectedModelName = "";
        selectedModelId = "";
        activeModelTimeStep = "";
        forecastModels = new ArrayList<>();

        // The restored lists replace the empty ones only in forecast mode, and only when all three
        // are present, so ids, names and model objects never come from different sources.
        if (isForecastMode()
                && mSettings != null
                && mSettings.getForecastIds() != null
                && mSettings.getForecastModel() != null
                && mSettings.getForecastModelObjects() != null
        ) {
            modelIds = mSettings.getForecastIds();
            modelNames = mSettings.getForecastModel();
            forecastModels = mSettings.getForecastModelObjects();
        }

        // Step back button
        stepBackButton = v.findViewById(R.id.step_back_button);
        stepBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validModelTimeStepLabels != null) // this is a list of time labels
                {
                    int previousLevel = mSeekBar.getProgress();
                    int numLabels = validModelTimeStepLabels.size();

                    if (previousLevel < numLabels) {
                        if (previousLevel < numLabels) {
                            String currentLabel = validModelTimeStepLabels.get(previousLevel);

                            // Each time label must contain "(": the text before it goes to the
                            // main date label, and the text after it, minus ")", goes to the
                            // sublabel. For example, "Mon 3 PM (12h)" gives "Mon 3 PM " and "12h".
                            // A label without "(" has no second part, and indexing it throws.
                            String[] splitLabel = currentLabel.split("\\(");

                            mDateTextView.setText(splitLabel[0]);
                            forecastDateSublabel.setText(splitLabel[1].replace(")", ""));

                        }
                        if (mSeekBar.getProgress() == previousLevel) {
                            // SeekBar clamps progress to its range, so stepping back from 0 stays
                            // at 0. setTimeModel is given the clamped value.
                            mSeekBar.setProgress(previousLevel - 1);
                            setTimeModel(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });

        // Step ahead button
        stepAheadButton = v.findViewById(R.id.step_ahead_button);
        stepAheadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validModelTimeStepLabels != null) // this is a list of time labels
                {
                    int previousLevel = mSeekBar.getProgress();
                    int numLabels = validModelTimeStepLabels.size();

                    if (previousLevel < numLabels) {
                        if (previousLevel < numLabels) {
                            String currentLabel = validModelTimeStepLabels.get(previousLevel);
                            String[] splitLabel = currentLabel.split("\\(");

                            mDateTextView.setText(splitLabel[0]);
                            forecastDateSublabel.setText(splitLabel[1].replace(")", ""));

                        }
                        if (mSeekBar.getProgress() == previousLevel) {
                            // Stepping past the maximum is clamped by SeekBar in the same way, and
                            // setTimeModel gets the clamped value.
                            mSeekBar.setProgress(previousLevel + 1);
                            setTimeModel(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });

        final RelativeLayout handle = v.findViewById(R.id.handle);
        // Any swipe on the handle closes the spot preview; dismissal is never refused.
        handle.setOnTouchListener(new SwipeDismissTouchListener(handle, null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        setSpotPreviewVisible(false);
                    }

                }));

        RelativeLayout wrapper = v.findViewById(R.id.cell_wrapper);
        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastSelectedSpot != null) {
                    if (lastSelectedSpot.isUpgradeAvailable()) {
                        AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Upgrade_To_Complete_Report", lastSelectedSpot.getName() + "-" + lastSelectedSpot.getSpotId(), getContext());
                    } else {
                        AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Detail_Clicked", lastSelectedSpot.getName() + "-" + lastSelectedSpot.getSpotId(), getContext());
                    }
                    Intent intent = new Intent(getActivity(), SpotDetailActivity.class);
                    // The spot is passed by value in the intent extras, so edits made in the
                    // detail screen do not affect lastSelectedSpot.
                    intent.putExtra("key_spot_bundle", lastSelectedSpot);
                    intent.putExtra("KEY_PAGE", 0);
                    // The spot detail is started from the activity, so result code 555 is
                    // delivered to the activity's onActivityResult, not to this fragment's.
                    getActivity().startActivityForResult(intent, 555);

                }
            }
        });

        upgradeLayout = v.findViewById(R.id.upsellStationLayout);
        upgradeLayout.setVisibility(View.GONE);

        // After recreation, the preview is refilled only if a spot is still held.
        if (savedInstanceState != null && lastSelectedSpot != null) {
            markerView.setVisibility(View.VISIBLE);
            SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
            spotAdapter.fillView(markerView);
        }


        // An empty model name falls back to "Quicklook".
        if (selectedModelName.equalsIgnoreCase("")) {
            selectedModelName = "Quicklook";
        }

        radarBottomLayout = v.findViewById(R.id.radarBottomLayout);
        radarTopLayout = v.findViewById(R.id.radarTopLayout);
        forecastDateSublabel = v.findViewById(R.id.dateSublabel);

        if (isAdded()) {
            if (getActivity() != null) {
                // Map initialization failures are only logged, and view setup continues without
                // them.
                try {
                    MapsInitializer.initialize(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // currentDateValue is static, so it is set only the first time and then shared by later
        // instances.
        if (currentDateValue == null) {
            currentDateValue = Utils.getCurrentRadarTimeValue();
        }

        playPauseButton = (ImageButton) v.findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (customAnimationView.isPlaying() || isLoading) {
                    if (isNotMoved) {
                        hideProgressBar();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                infoProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                    // A pending radar load is cancelled so the pause below can go ahead. In other
                    // modes, a load in progress leaves the animation running.
                    if ((isLoading) && mSettings.isRadar()) {
                        isLoading = false;
                    }

                    if (!( isLoading)) {
                        // pause the animation
                        customAnimationView.pauseAnimation();
                        radarHandler.removeMessages(0);

                        isNotMoved = false;

                        playPauseButton.setImageResource(R.drawable.play_arrow_2);
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
                    }
                } else {
                    // Playback is never started without a network connection; a toast is shown
                    // instead.
                    if (!Util.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    } else {
                        customAnimationView.setVisibility(View.VISIBLE);
                        playPauseButton.setImageResource(R.drawable.pause_fill);

                        isNotMoved = true;
                        // A loaded animation simply resumes. Otherwise the stored frames are
                        // cleared, the bar is reset to 24, and frames are reloaded for the current
                        // camera position.
                        if (customAnimationView.isAnimationLoaded()) {
                            customAnimationView.resumeAnimation();
                        } else {
                            customAnimationView.clearAnimationFrameMemory();
                            mSeekBar.setProgress(24);
                            mSeekBar.setSecondaryProgress(24);
                            onMapMoved(mMap.getCameraPosition());
                        }
                    }
                }
            }

        });

        mDateTextView = (TextView) v.findViewById(R.id.dateLabel);

        // When no radar time is known, a placeholder is shown instead of a formatted date.
        if (!customAnimationView.isPlaying()) {
            if (currentDateValue != null) {
                mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
            } else {
                mDateTextView.setText("Loading...");
            }
        } else {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        }
        // The date lists are static and are created only once, so frames loaded by one instance
        // stay visible to the next.
        if (dateStrings == null) {
            dateStrings = new ArrayList<>();
        }
        if (dateValues == null) {
            dateValues = new ArrayList<>();
        }

        // mSeekBar and mDateTextView are static and are rebound to the newest view each time one
        // is created.
        mSeekBar = (SeekBar) v.findViewById(R.id.seek);
        mSeekBar.getThumb().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
        mSeekBar.setProgress(0);
        mSeekBar.setThumbOffset(0);
        mSeekBar.setEnabled(true);
        mSeekBar.setClickable(true);
        mSeekBar.setFocusable(true);

        stepAheadButton.setEnabled(true);
        stepAheadButton.setClickable(true);
        stepAheadButton.setFocusable(true);
        stepBackButton.setEnabled(true);
        stepBackButton.setClickable(true);
        stepBackButton.setFocusable(true);

        mSeekBar.invalidate();

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int originalProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {

                    if (mSettings.isRadar()) {

                        // In radar mode every overlay frame stays on the map. Only the frame at
                        // the dragged index is opaque (transparency 0); all the others are fully
                        // transparent (1). dateValues must have at least as many entries as
                        // radarOverlayArray, or the date lookup fails.
                        if (radarOverlayArray != null && radarOverlayArray.length > progress) {
                            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(progress)));
                            for (int i = 0; i < radarOverlayArray.length; i++) {
                                if (i == progress) {
                                    radarOverlayArray[i].setTransparency(0f);
                                } else {
                                    radarOverlayArray[i].setTransparency(1f);
                                }
                            }


                            // Dragging stops the radar animation: pending what-0 messages are
                            // dropped, the button shows play again, and isLoading is set so the
                            // next play/pause tap is treated as a pause.
                            radarHandler.removeMessages(0);

                            isNotMoved = false;

                            playPauseButton.setImageResource(R.drawable.play_arrow_2);
                            mSeekBar.setSecondaryProgress(progress);
                            isLoading = true;
                        } else {
                            // we are getting outside our list
                            seekBar.setProgress(24);
                        }
                    } else if (isForecastMode()) {

                        // Dragging in forecast mode only updates the labels; an index beyond the
                        // label list changes nothing.
                        if (progress < validModelTimeStepLabels.size()) {
                            String currentLabel = validModelTimeStepLabels.get(progress);
                            String[] splitLabel = currentLabel.split("\\(");

                            mDateTextView.setText(splitLabel[0]);
                            forecastDateSublabel.setText(splitLabel[1].replace(")", ""));
                        }

                    } else {
                        // Skipping frames is allowed only once the animation is loaded.
                        // dateStrings and dateValues must then have an entry at every frame index.
                        // Otherwise the bar returns to the position recorded when the touch
                        // started.
                        if (customAnimationView != null && customAnimationView.isAnimationLoaded()) {
                            customAnimationView.skipToFrame(progress);
                            mDateTextView.setText(dateStrings.get(progress).toString());
                            currentDateValue = dateValues.get(progress);
                        } else {
                            // we are getting outside our list
                            seekBar.setProgress(originalProgress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Disable gestures on GoogleMap while dragging
                mMap.getUiSettings().setAllGesturesEnabled(false);
                if (!isLoading) {
                    playPauseButton.setImageResource(R.drawable.play_arrow_2);
                }
                // This value is recorded so a drag in animation mode can be undone if no animation
                // is loaded.
                originalProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // In forecast mode, the time model is only applied once the seek bar is released
                mMap.getUiSettings().setAllGesturesEnabled(true);
                if (isForecastMode()) {
                    setTimeModel(seekBar.getProgress());
                }
            }
        });

        // The legend pager is built from the pages for the current state, and the tab strip shows
        // one indicator per page.
        rlLegend = v.findViewById(R.id.rl_legend);

        legendPages = getLegendPages();

        ViewPager legendViewPager = v.findViewById(R.id.pager_legend);
        legendAdapter = new LegendAdapter(legendPages);
        legendViewPager.setAdapter(legendAdapter);
        tabLayout = v.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(legendViewPager, true);

        lastSelectedMarker = null;

        upgradeButtonText = v.findViewById(R.id.upsellButtonText);
        // The underline flag is ORed in, so the paint flags already set are kept.
        upgradeButtonText.setPaintFlags(upgradeButtonText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        checkFeatures();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The SST date task runs on the thread pool rather than the serial AsyncTask executor, so
        // other queued tasks do not hold it back.
        new GetSSTDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        setupMapDelayed(200);

        // Initialize bottom sheet fragments
        mapBottomSheet = new MapModeBottomSheetFragment();
        mapTypeBottomSheet = new MapTypeBottomSheetFragment();
        forecastModelBottomSheet = new ForecastModelBottomSheetFragment();
        profilesBottomSheetFragment = new ProfilesBottomSheetFragment();
        mapCustomizeBottomSheetFragment = new MapCustomizeFragment();

        return v;
    }
}
