package com.calvarix.android.fragment;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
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
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.tabs.TabLayout;
import com.google.maps.android.clustering.ClusterManager;
import com.braravio.library.data.Models;
import com.braravio.library.data.Profile;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.OnInfoWindowElemTouchListener;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.Request;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;
import com.calvarix.android.widgets.DownloadLegend;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Map screen that switches between the MODE_* layers and implements OnMapReadyCallback, so mMap is
 * null until the map reports ready.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    /**
     * Mode ids are compared against the static mode field throughout, so each value must stay
     * unique; MODE_KEY names where a mode is passed in.
     */
    public static final int MODE_OBSERVATION = 0;
    public static final int MODE_ONSITE_REPORTS = 1;
    public static final int MODE_FORECAST = 2;
    public static final int MODE_FAVORITES = 3;
    public static final int MODE_NOWCAST = 4;
    public static final int MODE_RADAR = 5;
    public static final int MODE_SATELLITE = 6;
    public static final int MODE_SEA_SURFACE = 7;
    public static final int MODE_FORECAST_TEMP = 8;
    public static final int MODE_FORECAST_PRESSURE = 9;
    public static final int MODE_NAUTICAL = 10;
    public static final int MODE_CUSTOM = 11;
    public static final int MODE_WIND_FLOW = 12;
    public static final int MODE_LIVE_WIND = 13;
    public static final int MODE_NWS_ALERTS = 14;
    public static final String MODE_KEY = "mode_key";
    private static final String BUNDLE_LAST_SELECTED_SPOT = "selectedSpot";
    public static final String MAP_SETTINGS = "map_settings";
    public static final String LAST_LATITUDE = "last_lat";

    public static final String LAST_LONGITUDE = "last_lon";
    public static final String LAST_ZOOM = "last_zoom";
    private static final String LAST_BEARING = "last_bearing";
    private static final String LAST_TILT = "last_tilt";
    private static final String COLOR_BG = "0xfffff";
    private static final String COLOR_AXES_BLACK = "0x000000";
    private static final String COLOR_AXES = "0x00c1c1c1";
    private static final String SCALE_THUMBNAIL = "0.100000";
    private static final String HIDE_ARROWS = "true";
    private static final String DEFAULT_MODEL = "Quicklook";
    /**
     * Graph sizes in pixels: 800x700 in portrait, with a width of 1200 in landscape.
     */
    private static final float GRAPH_WIDTH = 800;
    private static final float GRAPH_WIDTH_LANDSC = 1200;
    private static final float GRAPH_HEIGHT = 700;
    private static final int REQUEST_CODE_PERMISSION = 10;

    public static String sstDate = "";
    /**
     * Static, so the current mode is shared by every instance of this fragment and outlives a
     * single view.
     */
    private static int mode;
    private static SeekBar mSeekBar;

    public static final String PARAMETERS_STRING = "forecast_map_parameter";
    public static final String OVERLAY_STRING = "forecast_map_overlay_opacity";
    /**
     * Format arguments must come in the order x, y, zoom, then a date string.
     */
    public static final String SST_URL = "https://maps.example/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256";
    /**
     * The first argument is a string, followed by three integers and then the key string.
     * String.format fails if the types are swapped.
     */
    public static final String RADAR_URL = "https://tiles.example/tiles/precip/%s/%d/%d/%d.png?api_key=%s";
    public static ArrayList<String> dateStrings;
    public static ArrayList<Date> dateValues;
    public static Date currentDateValue;
    public static boolean sLoadSavedMap;
    public static boolean sLoadNewSettings;
    public static boolean sSettingsChanged;
    public static SavedMap sSavedMap;
    public static String activeProfileName;
    public static boolean refreshAds = true;
    private static final String NAUTICAL_URL = "https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d";
    /**
     * Same argument order as SST_URL: x, y, zoom, then a date string.
     */
    public static final String SATELLITE_URL = "https://maps.example/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s";

    private static TextView mDateTextView;
    /**
     * Set to -1 because that is not a MODE_* value, so it means no earlier mode has been recorded.
     */
    private static int sPreviousMode = -1;

    /**
     * Request codes must stay distinct from VIEW_SPOT_REQUEST and ADD_REPORT_REQUEST so results go
     * back to the right caller.
     */
    private final static int ADD_SETTINGS_REQUEST = 444;
    public final static int VIEW_SPOT_REQUEST = 555;
    public MapSettingsControl mSettings;

    public boolean fromSearch = false;

    public String searchText = "";

    public boolean locationPermissionChecked = false;

    private ArrayList<ImageButton> mapImageButtons;
    public ArrayList<Models> forecastModels;
    public ArrayList<String> sstArrayList;
    public ArrayList<String> chartsArrayList;
    private ArrayList<String> adsArrayList;
    public float searchLat, searchLong;

    private static String lastReportedRegionalProduct;

    private static final int ADD_REPORT_REQUEST = 333;


    /**
     * Map objects are kept here so they can be removed from the map later; GoogleMap gives no way
     * to list them.
     */
    private final List<Marker> markerList = new ArrayList<Marker>();
    private final List<Polygon> advisoryPolygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private boolean skipMap = false;
    private String mSaveMapText;
    private LayoutInflater mInflater;
    private WebView mAdsView;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private Request lastRequest;
    private List<String> modelNames;
    private List<String> modelIds;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;
    private Location mLocation;
    public Marker lastSelectedMarker;
    private Spot lastSelectedSpot;
    private Spot forecastSpot;
    private MapScrolledTask task;
    private boolean imageManagerInitializated = false;
    private ImageManager imageManager;
    private boolean shouldLoadData = false;

    private List<Spot> spotList = new ArrayList<>();
    private ImageButton zoomInButton, zoomOutButton;

    private RelativeLayout radarWrapper;
    private boolean shouldCenter;
    private View flowMapDivider, radarDivider, windDivider, liveWindDivider, satDivider, sstDivider, nauticalDivider, windForecastDivider, tempForecastDivider, pressureForecastDivider, nwsDivider, nowcastDivider;
    private ImageButton flowMapButton, refreshButton, radarButton, windButton, liveWindButton, satButton, sstButton, nauticalButton, windForecastButton, tempForecastButton, pressureForecastButton, nwsButton, nowcastButton;
    private RelativeLayout favoritesWrapper;

    private View emptyFavoritesView;

    private RelativeLayout nwsWrapper;
    private ImageButton favoritesButton;
    private RelativeLayout windForecastWrapper;
    private RelativeLayout tempForecastWrapper;
    private RelativeLayout pressureForecastWrapper;
    private RelativeLayout liveWindWrapper;
    private RelativeLayout windWrapper, flowMapWrapper, satWrapper, sstWrapper, nauticalWrapper, nowcastWrapper;


    private ImageButton mapSettingsButton, playPauseButton, btnBack, btnForward;

    private LinearLayout zoomButtonsWrapper, layout;
    private TextView mapModelText;
    private LinearLayout mapModelTextLayout;
    private Set<String> mapButtons;

    private ArrayList<ImageButton> pinnedButtons;

    private Button btnTime;

    private RelativeLayout contentLayout;
    // The active marker's popup window.
    private MapWrapperLayout mapWrapperLayout;
    private ViewGroup infoWindow;
    private View markerView;
    private OnInfoWindowElemTouchListener moreBtnListener;
    private OnInfoWindowElemTouchListener saveSpotBtnListener;
    /**
     * Delay of 30 * 1000 = 30000 ms, which is 30 seconds.
     */
    private int delay = (int) 30 * 1000;
    private Handler handler = new Handler();
    private GetForecastMapTask getFMTask;
    private AsyncTask modelDataByLatLonReuest;
    private AsyncTask fileDownloadTask;

    private TextView info;
    private TextView title;
    private TextView mainTitle;
    private TextView windSpeed;
    private ProgressBar infoProgress;
    private LegendAdapter legendAdapter;
    private Button moreBtn;
    private Button saveSpotBtn;
    private String selectedModelId;
    private String selectedModelName;
    private GroundOverlay groundOverlay;
    private RelativeLayout rlLegend;
    private boolean isLoading;
    private boolean isNotMoved;
    private boolean updateForecastInfo;
    private String activeModelTimeStep;
    private ImageView stepBackButton;
    private ImageView stepAheadButton;
    private Date cacheDate;
    private LinearLayout mapButtonsWrapper;
    // ads view
    private AdManagerAdView mBannerView;
    private Bitmap mGroundOverlayBitmap;
    // getting device location
    private LocationManager mlocManager;
    private CustomTileProvider customTileProvider;
    private TileOverlay customTileOverlay;
    private CustomTileProvider customTileProviderSst;
    private CustomAnimationView customAnimationView;
    private boolean mTileOvelayLoaded = true;
    private DownloadFiles downloadFiles;
    private List<LegendPage> legendPages = new ArrayList<>();
    private DownloadLegend downloadLegend;
    private RelativeLayout mSaveMapLayout;

    private TextView date;
    private TextView forecastDateSublabel;
    private TextView modelTimestamp;
    private View modelLayout;
    private TabLayout tabLayout;

    private TextView mapTypeText;
    // ads interaction
    private long refreshAdTimeStamp;
    private View blockerView;

    private AlertDialog mSearchDialog;
    private AlertDialog mSaveMapDialog;
    private AlertDialog mInfoLoadedDialog;
    private EditText mSearchView, mSaveMapViewTxt;

    private boolean isSearchDialog;
    private boolean isSaveMapDialog;
    private boolean isInfoLoadedDialog;

    private boolean isOutside;

    private Handler radarHandler = new Handler();

    private ISaveMapDialogListener mSaveMapListener;

    private ClusterManager<OnsiteReportGet> clusterManager;

    FlowVizOverlayView overlayFlowView;

    /**
     * Clears the flow overlay as soon as the camera starts moving. overlayFlowView must already
     * exist when this listener is attached.
     */
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int i) {
            overlayFlowView.clear();
        }
    };

    /**
     * Runs every time the camera settles. The steps follow a fixed order: save the zoom, filter
     * out the default camera and suppressed idles, refresh the mode's layers, save the position,
     * then start MapScrolledTask.
     */
    private GoogleMap.OnCameraIdleListener cameraChangeListener = new GoogleMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {

            Log.d("MAP CAMERA ", "IDLE ");

            setSpotPreviewVisible(false);

            final CameraPosition cameraPosition = mMap.getCameraPosition();
            // Guarded because getActivity() is null once the fragment is detached.
            if (isAdded() && getActivity() != null) {

                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putFloat("map_last_zoom", cameraPosition.zoom).apply();
            }

            // ignore the map's initial default camera position
            if ((Double.compare(cameraPosition.target.latitude, 0) == 0
                    && Double.compare(cameraPosition.target.longitude, 0) == 0
                    && Float.compare(cameraPosition.tilt, 0) == 0
                    && Float.compare(cameraPosition.bearing,0) == 0
                    && Float.compare(cameraPosition.zoom, 2) == 0)) {

                // This return leaves the whole listener, so the default camera is never saved as
                // the last position and no MapScrolledTask starts.
                return;
            }


            // Setting updateOnScroll to false suppresses exactly one idle event. That event resets
            // the flag and returns before the position is saved or a task starts.
            if (!updateOnScroll) {
                updateOnScroll = true;
                return;
            } else {

                Log.d("MAP CAMERA ", "IDLE THROUGH GUARD");

                // Onsite reports are drawn through the cluster manager. Custom mode refreshes
                // advisories and spots only when station or nowcast layers are on.
                if ((mode == MODE_ONSITE_REPORTS) ||
                        ((mode == MODE_CUSTOM) && (mSettings != null) && (mSettings.isOnsiteReports()))) {
                    clusterManager.onCameraChange(cameraPosition);
                } else if ((mode == MODE_CUSTOM) && (mSettings != null)
                        && (mSettings.isWeatherStation() || mSettings.isNowcastSpots())) {

                    if (mSettings.isNws()) {
                        showAdvisories();
                    }
                    obtainSpots();

                } else if ((mode == MODE_NWS_ALERTS)){
                    showAdvisories();
                }

                // delete radar and sst directory
                Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),"osmdroid/tiles/RADAR"));
                Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),"osmdroid/tiles/SST"));

                // Favorites mode keeps in-flight requests and the radar state untouched.
                if (mode != MODE_FAVORITES) {

                    // Cancelling the previous request keeps results for an older camera position
                    // from landing after the new ones.
                    if (lastRequest != null) {
                        lastRequest.cancel(true);
                        lastRequest = null;
                    }

                    //Try cancel old futures...
                    if (task != null) {
                        task.cancel(true);
                        task = null;
                    }

                    // Assumes mSettings is non-null in every mode except favorites; the earlier
                    // branches test for null, this one does not.
                    if (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports()) {
                        //Show the progress bar display
                        showProgressBar();
                    }

                    if (mSettings.isRadar() || mode == MODE_SATELLITE) {

                        Log.d("onMapMoved", "mapMoved");

                        // With no animation loaded and nothing loading, the only action is a
                        // no-network warning. Otherwise the current animation is torn down and
                        // rebuilt for the new viewport.
                        if (!customAnimationView.isAnimationLoaded() && !isLoading) {
                            if (getActivity() != null && !Util.isNetworkConnected(getActivity())) {
                                Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // update custom radar view
                            customAnimationView.pauseAnimation();
                            customAnimationView.clearAnimationFrameMemory();
                            customAnimationView.setVisibility(View.GONE);
                            playPauseButton.setImageResource(R.drawable.play_arrow_2);
                            customAnimationView.pauseAnimation();
                            // Drops any pending radar frame messages so a stale step cannot run
                            // after the reset.
                            radarHandler.removeMessages(0);

                            // Each overlay is removed from the map individually. Null slots are
                            // skipped, so the array may be only partly filled.
                            if (radarOverlayArray != null && radarOverlayArray.length > 0) {
                                for (int i = 0; i < radarOverlayArray.length; i++) {

                                    if (radarOverlayArray[i] != null) {
                                        radarOverlayArray[i].remove();
                                    }
                                }
                            }

                            isNotMoved = false;
                            isLoading = false;

                            stopRadarSst();
                            setRadarControlsVisible(true);
                            // Progress and secondary progress get the same value, so no buffered
                            // range shows past the thumb.
                            mSeekBar.setSecondaryProgress(24);
                            mSeekBar.setProgress(24);
                            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));

                            // Reached only in satellite mode without radar.
                            if (!mSettings.isRadar())
                                setRadarSstTile();
                        }

                    } else {
                        // Posted to the main looper so the view change runs on the UI thread after
                        // the current callback returns.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                infoProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
            // Reached by every idle that passes both early returns, including favorites mode.
            // Unlike the zoom write above, there is no attachment check here. Setting
            // wind_list_mode to 2 and an empty searchTerm makes the map center the list location.
            final CameraPosition cameraPosition1 = mMap.getCameraPosition();
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putFloat(LAST_LATITUDE, (float) cameraPosition1.target.latitude)
                    .putFloat(LAST_LONGITUDE, (float) cameraPosition1.target.longitude)
                    .putFloat("lat", (float) cameraPosition1.target.latitude)
                    .putFloat("lon", (float) cameraPosition1.target.longitude)
                    .putInt("wind_list_mode", 2)
                    .putString("searchTerm", "")
                    .apply();
            // A new task is started on the thread pool, so it can run in parallel with other
            // AsyncTasks. The earlier task is cancelled only outside favorites mode.
            task = new MapScrolledTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "mapScrolled");

            // The time slider returns to the first step. Only forecast modes also reload the
            // forecast map; live wind resets the slider alone.
            if (isForecastMode() || mode == MODE_LIVE_WIND) {
                mSeekBar.setProgress(0);

                if (mode != MODE_LIVE_WIND) {
                    forceFMRefresh();
                }
            }
        }
    };

    // SPOT MAP'S ANIMATION ONSITE REPORT
    private boolean mSpotOnsiteAnimationLoaded = true;
    private UpdateMarkersTask updateMarkersTask;

    // auto refresh handler
    private Handler autoRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            isAutorefreshing = true;

            refreshLastSearch();
        }
    };
    private Intent autoRefreshIntent;

    /**
     * Starts as true so the first real idle is handled. See the one-shot suppression in
     * onCameraIdle.
     */
    private boolean updateOnScroll = true;

    private UpdateOnsiteTask updateOnsiteTask;
    private String map_overlay;
    private Boolean upsellButtonShouldBeVisible;
    private boolean isCleared;

    MapModeBottomSheetFragment mapBottomSheet;
    ForecastModelBottomSheetFragment forecastModelBottomSheet;

    private View settingsBottomMargin;
    private View zoomBottomMargin;

    TileOverlay[] radarOverlayArray;

    private View radarTopLayout;
    private View radarBottomLayout;

    private ImageButton onsiteButton;
    private View favoritesDivider;

    private CalvaRixToolbarHelper toolbarHelper;

    private boolean isAutorefreshing;

    private String mActionbarText;

    private CameraPosition oldPosition;
    private double oldPositionZoom;

    private ConstraintLayout sliderWrapperLayout;
    private List<Profile> mProfiles;
    private ProfileDialog mCreateProfile;
    private ProfileDialog mChangeProfile;

    ConstraintLayout mapTypeButton;

    private Button upgradeButton;
    private TextView upgradeButtonText;
    private ConstraintLayout upgradeLayout;


    ProfilesBottomSheetFragment profilesBottomSheetFragment;
    MapCustomizeFragment mapCustomizeBottomSheetFragment;
    MapTypeBottomSheetFragment mapTypeBottomSheet;

    private SharedPreferences mPreferences;
}
