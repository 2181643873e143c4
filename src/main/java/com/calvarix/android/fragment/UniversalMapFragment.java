/*
 * Hosts a Google Maps view whose layers switch among numbered map modes: station and nowcast
 * spots, onsite reports, wind, temperature and pressure forecast images, radar and satellite frame
 * animations, sea surface tiles, nautical chart tiles and advisory polygons. The current mode is a
 * static field shared with other code, and a MapSettingsControl instance records which layers are
 * on; setMode rewrites both, stores them in shared preferences, clears the map and calls
 * refreshLastSearch, the common reload entry that starts the loader for each active layer. Camera
 * idle events reload directly and again through a MapScrolledTask that waits 750 ms, so only the
 * last stop in a burst reloads by bounds. Results come back through listener objects that cancel
 * stale tasks, clear the map once per request through the isCleared flag and start marker or
 * cluster tasks. Forecast images are built by GetForecastMapTask, downloaded by ImageManager and
 * laid over the visible bounds as a ground overlay.
 */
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
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Messenger;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import com.derektrauger.library.imaging.ImageManager;
import com.derektrauger.library.imaging.DiskLruImageCache;
import com.derektrauger.library.imaging.InitDiskCacheTask;
import com.derektrauger.library.XYZUrlTileProvider;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.braravio.library.data.Models;
import com.braravio.library.data.Profile;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.braravio.library.WFHelper;
import com.braravio.library.data.Profiles;
import com.braravio.library.data.ModelRuns;
import com.braravio.library.request.GetAvailableModelsRequest;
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
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.interfaces.IAllSpotsListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.AutoUpdateService;
import com.calvarix.android.support.SwipeDismissTouchListener;
import com.calvarix.android.RadarDatesService;
import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.networking.AdvisoriesService;
import com.calvarix.android.networking.NWSAlert;
import com.calvarix.android.networking.NWSAlerts;
import com.calvarix.android.radar.RadarDates;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ILoadTile;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.CustomClusterItem;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.data.AibLegendPage;
import com.calvarix.android.data.BitmapLegendPage;
import com.calvarix.android.data.LegendItem;
import com.calvarix.android.data.NoTitleLegendPage;
import com.calvarix.android.data.SingleItemLegendPage;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.data.Features;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Collections;
import java.util.LinkedList;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Calendar;
import java.util.HashMap;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements ISearchable so a host can trigger performSearch and the progress hooks, and
 * OnMapReadyCallback so both getMapAsync calls end in onMapReady. PermissionRequestFragment
 * supplies requestPermission with allowed and denied callbacks, which the location code below uses
 * instead of handling permission results itself.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    /**
     * Mode numbers are reused in several places: as the view ids of the mode buttons (setId in
     * onCreateView), as the stored observation_map_mode preference, and as literal case labels in
     * switch statements such as getModeString and setMapTypeText. Renumbering a mode therefore
     * means changing all of those places together, or buttons, stored preferences and labels will
     * stop matching.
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
    /**
     * instance() writes the literal "mode_key", which has the same value as this constant, so the
     * two stay interchangeable only while the strings match.
     */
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
    private static final float GRAPH_WIDTH = 800;
    private static final float GRAPH_WIDTH_LANDSC = 1200;
    private static final float GRAPH_HEIGHT = 700;
    /**
     * onRequestPermissionsResult and onLocationClicked use the literal 10, which equals this
     * value; changing one without the others would stop the search dialog's location result from
     * being handled.
     */
    private static final int REQUEST_CODE_PERMISSION = 10;

    /**
     * Date string for sea surface tiles, filled by GetSSTDate with spaces already turned into %20
     * so it can be placed straight into a URL. It is empty until that task finishes, and every
     * CustomTileProvider reads it through getSSTDate at tile request time, so tiles requested
     * later pick up the new value.
     */
    public static String sstDate = "";

    /**
     * Static so instance() can set it before any fragment view exists and getMode() can answer
     * without an instance. onCreateView overwrites it from the observation_map_mode preference and
     * turns sea surface (7) into observation (0), so sea surface mode is not restored when the
     * view is rebuilt.
     */
    private static int mode = 0;
    /**
     * Static so updateSeekBarExternal, updateDateTextViewExternal and instance() can move the
     * slider from outside the fragment; it always points to the bar of the most recently created
     * view, and instance() checks for null because no view may exist yet.
     */
    private static SeekBar mSeekBar;

    public static final String PARAMETERS_STRING = "forecast_map_parameter";
    public static final String OVERLAY_STRING = "forecast_map_overlay_opacity";
    /**
     * These URL templates are built from string resources through the application instance when
     * the class is first loaded, so the application object must already exist at that time.
     */
    public static final String SST_URL = CalvaRixApplication.getInstance().getString(R.string.map_tiles_host) + "/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256";
    public static final String RADAR_URL = CalvaRixApplication.getInstance().getString(R.string.radar_tiles_host) + "/tiles/precip/%s/%d/%d/%d.png?api_key=%s";
    /**
     * Radar frame timestamps as the radar date service returned them; refreshRadar replaces this
     * list object with the response's list, so any reference held elsewhere keeps the old list.
     */
    public static ArrayList<String> dateStrings;

    /**
     * Parsed radar frame dates in the order refreshRadar appends them, oldest first. When more
     * than 25 arrive only the newest 24 are kept. Seek bar progress, radarOverlayArray and the
     * animation counter in onMapMoved all index this list, so its size sets how many frames exist.
     */
    public static ArrayList<Date> dateValues;

    /**
     * Date of the frame currently shown. Tile providers whose getDate returns this static field
     * read it when each tile is fetched, so changing it changes what the next requested tiles show
     * without rebuilding the provider.
     */
    public static Date currentDateValue;
    /**
     * When set, onCreateView copies the saved map's position into the last-position preferences
     * and initSettings takes settings from sSavedMap instead of building new ones, then clears the
     * flag so the saved map is applied once.
     */
    public static boolean sLoadSavedMap;
    /**
     * Forces initSettings to rebuild settings even when the mode has not changed; initSettings
     * sets it back to false after use.
     */
    public static boolean sLoadNewSettings;

    /**
     * Set when the settings screen returns changed settings; both buttons of the save-map dialog
     * reset it.
     */
    public static boolean sSettingsChanged = false;
    public static SavedMap sSavedMap;
    /**
     * Name of the active favorites profile as found by loadProfiles. refreshLastSearch shows it on
     * the model label at once in favorites mode when it is longer than one character, before the
     * new profile request returns.
     */
    public static String activeProfileName;
    /**
     * Gates the refreshAds calls made from the onsite reports listener and from updateTitle;
     * refreshAds itself still limits refreshes to one per 20 seconds.
     */
    public static boolean refreshAds = true;
    private static final String NAUTICAL_URL = CalvaRixApplication.getInstance().getString(R.string.nautical_tiles_host) + "/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d";
    public static final String SATELLITE_URL = CalvaRixApplication.getInstance().getString(R.string.map_tiles_host) + "/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s";

    private static TextView mDateTextView;
    /**
     * Mode for which initSettings last built settings; a call with a different mode forces a
     * rebuild when no stored JSON settings exist.
     */
    private static int sPreviousMode = -1;

    /**
     * onActivityResult compares against the literal 444, which equals this value.
     */
    private final static int ADD_SETTINGS_REQUEST = 444;
    /**
     * Request code used when opening SpotDetailActivity; its result carries a position that the
     * map animates to after one second.
     */
    public final static int VIEW_SPOT_REQUEST = 555;

    // Layers
    public MapSettingsControl mSettings;

    /**
     * Set by a host before a reload. makeSpotRequest then either runs a text search with
     * searchText or moves the camera to searchLat and searchLong, clearing the flag so this
     * happens once instead of a bounds-based load.
     */
    public boolean fromSearch = false;

    public String searchText = "";

    /**
     * Set once setMapLocation has run; prepareMapView then only checks the permission state
     * instead of asking for it again.
     */
    public boolean locationPermissionChecked = false;

    private ArrayList<ImageButton> mapImageButtons;
    public ArrayList<Models> forecastModels;
    public ArrayList<String> sstArrayList;
    public ArrayList<String> chartsArrayList;
    private ArrayList<String> adsArrayList;
    public float searchLat, searchLong;

    // GA dedup: only fire a Map event when the regional layer actually changes
    private static String lastReportedRegionalProduct = null;

    private static final int ADD_REPORT_REQUEST = 333;


    /**
     * Spot markers currently on the map. UpdateMarkersTask receives this list to add to, clearMap
     * removes and empties it, and saveMap reads each marker's title as a spot id.
     */
    private final List<Marker> markerList = new ArrayList<Marker>();
    /**
     * Advisory polygons drawn by showAdvisories. They are removed before each new advisory
     * request, and clearMap removes them in custom station mode, where the map itself is not
     * cleared.
     */
    private final List<Polygon> advisoryPolygons = new ArrayList<>();

    /**
     * Every tile overlay that clearOverlays should remove. setExtMapLayers does nothing while this
     * list is non-empty, so any overlay tracked here keeps the nautical layer from being added
     * again.
     */
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    /**
     * Set when the settings screen returns an onsite report request; prepareMapView then starts
     * the report flow, and showOnsiteReportDialog clears the flag once it knows a location or that
     * none is available.
     */
    private boolean skipMap = false;
    private String mSaveMapText;
    private LayoutInflater mInflater;
    private WebView mAdsView;
    private SupportMapFragment mapFragment;

    // map
    private GoogleMap mMap;
    /**
     * Latest spot, favorites or onsite request. Camera idle and cancelRequests cancel it so a late
     * reply for old bounds does not draw over newer data.
     */
    private Request lastRequest;
    private List<String> modelNames;
    private List<String> modelIds;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;
    private Location mLocation;
    public Marker lastSelectedMarker;
    private Spot lastSelectedSpot;


    /*
     * Used for Forecast mode
     */
    private Spot forecastSpot;
    /**
     * Pending MapScrolledTask. Each camera idle outside favorites cancels the previous one, so
     * only the last stop within 750 ms reaches onPostExecute and reloads.
     */
    private MapScrolledTask task;
    /**
     * False until the second InitDiskCacheTask has built imageManager. Spot listeners return
     * before starting marker tasks while it is false, and obtainSpots does not request onsite
     * reports, because both need the image manager for icons.
     */
    private boolean imageManagerInitializated = false;
    private ImageManager imageManager;
    /**
     * Records that a load was wanted before the image manager existed; onActivityCreated then
     * calls refreshLastSearch once the manager is ready.
     */
    private boolean shouldLoadData = false;

    private List<Spot> spotList = new ArrayList<>();
    private ImageButton zoomInButton, zoomOutButton;

    private RelativeLayout radarWrapper;

    /**
     * Asks the next marker update to fit the camera to the results. While set, the spot listeners
     * also clear updateOnScroll so that the camera move made for centering does not start another
     * load, and then reset this flag.
     */
    private boolean shouldCenter = false;
    private View flowMapDivider, radarDivider, windDivider, liveWindDivider, satDivider, sstDivider, nauticalDivider, windForecastDivider, tempForecastDivider, pressureForecastDivider, nwsDivider, nowcastDivider;
    private ImageButton flowMapButton, refreshButton, radarButton, windButton, liveWindButton, satButton, sstButton, nauticalButton, windForecastButton, tempForecastButton, pressureForecastButton, nwsButton, nowcastButton;
    private RelativeLayout favoritesWrapper;

    private View emptyFavoritesView;

    private RelativeLayout nwsWrapper;
    private ImageButton favoritesButton;
    private RelativeLayout windForecastWrapper;
    // buttons
    private RelativeLayout tempForecastWrapper;
    private RelativeLayout pressureForecastWrapper;
    private RelativeLayout liveWindWrapper;
    private RelativeLayout windWrapper, flowMapWrapper, satWrapper, sstWrapper, nauticalWrapper, nowcastWrapper;


    private ImageButton mapSettingsButton, playPauseButton, btnBack, btnForward;

    private LinearLayout zoomButtonsWrapper, layout;
    private TextView mapModelText;
    private LinearLayout mapModelTextLayout;
    private Set<String> mapButtons;

    /**
     * Mode buttons currently shown, in bar order. changeButtonColorOnTap uses the position in this
     * list to give the first and last buttons rounded backgrounds.
     */
    private ArrayList<ImageButton> pinnedButtons;

    private Button btnTime;

    // content of the info window
    private RelativeLayout contentLayout;

    /*
     * For custom information window layout
     */

    private MapWrapperLayout mapWrapperLayout;
    private ViewGroup infoWindow;
    private View markerView;
    private OnInfoWindowElemTouchListener moreBtnListener;
    private OnInfoWindowElemTouchListener saveSpotBtnListener;
    /**
     * Period in milliseconds of the selected-spot refresh posted from onResume, 30 seconds.
     */
    private int delay = 30 * 1000;
    /**
     * Runs the repeating selected-spot refresh. onResume, onStop and onDestroyView remove all of
     * its callbacks, which keeps a single refresh chain alive at a time.
     */
    private Handler handler = new Handler();
    private GetForecastMapTask getFMTask;

    /**
     * Point forecast request for the forecast info window or a forecast tap; a newer info window
     * request cancels it, and onDestroyView cancels it.
     */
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
    /**
     * Forecast image on the map, or null when none is shown; clearMap uses null to decide that
     * forecast and live wind modes need a new image.
     */
    private GroundOverlay groundOverlay;
    private RelativeLayout rlLegend;
    /**
     * True while radar frames or satellite downloads are being prepared. The play button reads it
     * to choose between pausing and starting, and DownloadFiles clears it when it reports back.
     */
    private boolean isLoading;
    /**
     * True when the user started playback and the camera has not moved since. DownloadFiles only
     * starts the animation while it is still true, so moving the map during a download prevents
     * playback from starting on its own.
     */
    private boolean isNotMoved;
    /**
     * When true, the forecast info window fetches fresh point data. The response handler clears it
     * before re-showing the window, so the second getInfoWindow call only returns the filled view
     * instead of fetching again.
     */
    private boolean updateForecastInfo;
    /**
     * Selected forecast time in the local-offset format written by calcTimeStepsFromModelsRuns; it
     * is sent as the date of image and area forecast requests and matched against model run times
     * in UTC.
     */
    private String activeModelTimeStep;
    private ImageView stepBackButton;
    private ImageView stepAheadButton;
    private Date cacheDate;

    // list of map buttons
    private LinearLayout mapButtonsWrapper;
    // ads view
    private AdManagerAdView mBannerView;
    /**
     * Decoded forecast image. It is replaced and recycled under the fragment's lock because the
     * image callback and setForecastImage can run on different threads.
     */
    private Bitmap mGroundOverlayBitmap;
    // getting device location
    private LocationManager mlocManager;
    /**
     * One provider shared by the radar and satellite single-frame overlays; setMode switches it
     * between the two instead of creating a second provider.
     */
    private CustomTileProvider customTileProvider;
    private TileOverlay customTileOverlay;
    /**
     * Separate provider for sea surface tiles; its load listener drives the progress state through
     * mTileOvelayLoaded.
     */
    private CustomTileProvider customTileProviderSst;
    private CustomAnimationView customAnimationView;
    /**
     * False while sea surface tiles are loading. Spot listeners only hide progress when it is
     * true, and the tile listener only hides progress when spots are done, so the spinner stays
     * until both have finished.
     */
    private boolean mTileOvelayLoaded = true;
    /**
     * Current satellite frame download thread; onMapMoved makes a replacement wait for it to end
     * before starting.
     */
    private DownloadFiles downloadFiles;
    /**
     * Backing list of legendAdapter; it is changed in place and the adapter is then notified, so
     * the adapter must keep this same list object.
     */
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

    /**
     * Dialog-open flags are saved in onSaveInstanceState and restored in onCreateView, and
     * showDialogs reopens every dialog whose flag is set once the map has been set up.
     */
    private boolean isSearchDialog = false;

    private boolean isSaveMapDialog = false;
    private boolean isInfoLoadedDialog = false;
    /**
     * Whether the save-map dialog was opened on leaving the screen; then both of its buttons
     * notify mSaveMapListener, and its negative button reads discard.
     */
    private boolean isOutside = false;

    /**
     * Runs the radar frame loop posted from onMapMoved; the pause paths remove its message 0 and
     * onDestroyView removes everything from it.
     */
    private Handler radarHandler = new Handler();

    private ISaveMapDialogListener mSaveMapListener;

    /**
     * Clusters onsite report markers. It is created in setupMap, so code that runs before setupMap
     * cannot use it.
     */
    private ClusterManager<OnsiteReportGet> clusterManager;

    /**
     * Particle overlay for flow map and live wind. It is created in onMapReady, before setupMap
     * registers the camera listeners that call into it.
     */
    FlowVizOverlayView overlayFlowView;

    /**
     * Clears the flow overlay as soon as the camera starts to move, since its particles were laid
     * out for the previous view.
     */
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int i) {
            overlayFlowView.clear();
        }
    };

    /**
     * Main reload trigger after any camera movement: saves the zoom, skips the map's default
     * position, honours the one-shot suppression flag, reloads the layers that depend on the
     * visible area, stores the new position and starts the delayed MapScrolledTask.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {

            Log.d("MAP CAMERA ", "IDLE ");

            // Any camera move closes the spot preview.
            setSpotPreviewVisible(false);

            final CameraPosition cameraPosition = mMap.getCameraPosition();
            if (isAdded() && getActivity() != null) {

                // map_last_zoom is the zoom makeSpotRequest reuses when it moves the camera to a
                // searched position.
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

                // Returning here also skips the position save further down, so a default camera
                // never overwrites the stored last position.
                return;
            }


            // updateOnScroll is a one-shot suppressor. setShouldUpdateOnScroll(false) or a
            // centering marker update clears it, the next idle is swallowed here and the flag is
            // re-armed. This early return also skips saving the position and starting
            // MapScrolledTask.
            if (!updateOnScroll) {
                updateOnScroll = true;
                return;
            } else {

                Log.d("MAP CAMERA ", "IDLE THROUGH GUARD");

                // Onsite reports only need re-clustering for the new zoom. Custom station modes
                // reload spots for the new bounds and also advisories when that layer is on, and
                // advisory mode reloads advisories alone.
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

                // Favorites show a fixed set of spots that does not depend on the view, so moving
                // the map cancels nothing in that mode.
                if (mode != MODE_FAVORITES) {

                    // Requests and scroll tasks for the old bounds are cancelled so their
                    // listeners cannot draw outdated results over the new view.
                    if (lastRequest != null) {
                        lastRequest.cancel(true);
                        lastRequest = null;
                    }

                    //Try cancel old futures...
                    if (task != null) {
                        task.cancel(true);
                        task = null;
                    }

                    // Progress is shown only for layers that load data for the visible area.
                    if (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports()) {
                        //Show the progress bar display
                        showProgressBar();
                    }

                    // A radar or satellite animation built for the old view no longer fits, so it
                    // is torn down: frames stopped and freed, per-frame overlays removed, loading
                    // flags cleared, slider reset to the newest frame and, outside radar, the
                    // single-frame tile redrawn.
                    if (mSettings.isRadar() || mode == MODE_SATELLITE) {

                        Log.d("onMapMoved", "mapMoved");

                        // If nothing was loaded or loading there is nothing to tear down, and only
                        // a missing connection is reported.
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
                            radarHandler.removeMessages(0);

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
                            // 24 is the highest index of the radar slider, whose maximum
                            // refreshRadar sets to 24, so both bars point at the newest frame.
                            mSeekBar.setSecondaryProgress(24);
                            mSeekBar.setProgress(24);
                            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));

                            if (!mSettings.isRadar())
                                setRadarSstTile();
                        }

                    } else {
                        // Other layers only need the inline spinner hidden.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                infoProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
            // The new center is written under the last_* keys that onCreateView reads and under
            // lat and lon; wind_list_mode 2 and an empty searchTerm are stored with it.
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
            // A fresh MapScrolledTask waits 750 ms and then reloads if the position really
            // changed.
            task = new MapScrolledTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "mapScrolled");

            // Forecast images are rendered for the exact visible area, so every camera stop resets
            // the slider to the first step and requests a new image; live wind resets the slider
            // but is not refreshed here.
            if (isForecastMode() || mode == MODE_LIVE_WIND) {
                mSeekBar.setProgress(0);

                if (mode != MODE_LIVE_WIND) {
                    forceFMRefresh();
                }
            }
        }
    };

    // flag to say if onsite animation has finished loading initially
    private boolean mSpotOnsiteAnimationLoaded = true;
    /**
     * Marker drawing task; listeners cancel the previous one before starting a new one so two sets
     * are never drawn at once.
     */
    private UpdateMarkersTask updateMarkersTask;

    /**
     * Receives messages from AutoUpdateService through the Messenger placed in autoRefreshIntent.
     * isAutorefreshing makes refreshLastSearch leave the forecast image alone during that pass.
     */
    private Handler autoRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            isAutorefreshing = true;
            refreshLastSearch();
        }
    };
    /**
     * Intent for AutoUpdateService carrying the Messenger back to autoRefreshHandler; started and
     * stopped from onStart, onStop and MapScrolledTask.
     */
    private Intent autoRefreshIntent;

    /**
     * One-shot flag read by cameraIdleListener: false means swallow the next idle and set it back
     * to true.
     */
    private boolean updateOnScroll = true;

    private UpdateOnsiteTask updateOnsiteTask;
    private String map_overlay;
    /**
     * Null until checkFeatures decides; showUpsellButtonWithSlider does nothing while it is null
     * or false, and setSpotPreviewVisible only calls it when it is true.
     */
    private Boolean upsellButtonShouldBeVisible;
    /**
     * Makes the first response of each request clear the map and later responses, for example
     * stations and onsite reports loaded together, add to it. Each request starter resets it to
     * false.
     */
    private boolean isCleared;

    // bottom sheet
    MapModeBottomSheetFragment mapBottomSheet;

    // forecast model bottom sheet fragment
    ForecastModelBottomSheetFragment forecastModelBottomSheet;

    private View settingsBottomMargin;
    private View zoomBottomMargin;

    /**
     * One tile overlay per radar frame with indexes matching dateValues; all are added fully
     * transparent, and the frame loop or the slider makes one opaque at a time.
     */
    TileOverlay[] radarOverlayArray;

    private View radarTopLayout;
    private View radarBottomLayout;

    private ImageButton onsiteButton;
    private View favoritesDivider;

    private CalvaRixToolbarHelper toolbarHelper;

    /**
     * Set by autoRefreshHandler just before refreshLastSearch and cleared at the end of that call.
     */
    private boolean isAutorefreshing;

    private String mActionbarText;

    /**
     * Camera position at the last MapScrolledTask reload, with oldPositionZoom as its zoom plus 1;
     * an identical idle position skips the reload.
     */
    private CameraPosition oldPosition;
    private double oldPositionZoom;

    //VARIABLES FOR FORECAST MODE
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


    /**
     * Handles spot sets from text searches and location lookups. Unlike allSpotsListener it
     * refills the preview of the selected spot when that spot is found in the previous list.
     */
    private SpotSetRequest.IOnSpotSetRequestListener spotLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            // Responses can arrive after the fragment is detached, when getActivity() returns null
            // and views must not be touched.
            if (!isAdded() || getActivity() == null) return;
            // Progress is hidden only if sea surface tiles are not still loading.
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A running forecast image task and the previous marker task would otherwise
                    // draw over the new spots.
                    if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING) {
                        getFMTask.cancel(true);
                    }
                    if (updateMarkersTask != null) updateMarkersTask.cancel(true);
                    // Only the first response after a request clears the map; isCleared stays true
                    // until the next request starter resets it.
                    if (!isCleared) {
                        clearMap(false);
                        isCleared = true;
                    }

                    shouldLoadData = true;

                    // mode 3: favorites
                    if (mode == MODE_FAVORITES) {
                        // An empty favorites result shows the empty view; in every other mode the
                        // empty view is hidden.
                        if (spots == null || spots.isEmpty()) {
                            emptyFavoritesView.setVisibility(View.VISIBLE);
                        } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                            emptyFavoritesView.setVisibility(View.GONE);
                        }
                    } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                        emptyFavoritesView.setVisibility(View.GONE);
                    }

                    // Forecast modes show images rather than spot markers, and markers cannot be
                    // drawn without the image manager; in that case shouldLoadData, set above,
                    // lets onActivityCreated reload later.
                    if (isForecastMode()) return;
                    if (!imageManagerInitializated) return;
                    // The camera move that UpdateMarkersTask makes for centering would otherwise
                    // fire another load through the idle listener.
                    if (shouldCenter) updateOnScroll = false;
                    // The selected spot is kept on the map: if the previous list still holds it
                    // its preview is refilled, otherwise it is added to the new spots. The check
                    // reads spotList, which is still the previous set here.
                    if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null) {
                        boolean containsInList = false;
                        for (Spot s : spotList) {
                            if (getActivity() != null && s.getSpotId() == lastSelectedSpot.getSpotId()) {
                                containsInList = true;

                                SpotAdapter ad = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
                                ad.fillView(markerView);
                                break;
                            }
                        }
                        if (!containsInList) spots.add(lastSelectedSpot);
                    }
                    // UpdateMarkersTask adds markers into markerList on the thread pool; spotList
                    // is then replaced so marker clicks can look up spots by id.
                    updateMarkersTask = new UpdateMarkersTask(getActivity(), mMap, spots, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
                    updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    if (spots != null) {
                        spotList = spots;
                    }
                    if (shouldCenter) {
                        shouldCenter = false;
                    }
                }
            });

        }

        @Override
        public void onSpotLoadFailed() {
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] params) {
            if (!isAdded()) return;
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            // params holds center latitude, center longitude, a zoom class and a result flag: 0
            // means nothing was found, 1 means a location to load spots around, and any other
            // value only moves the camera.
            int dataLoaded = (int) params[3];
            if (dataLoaded == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The no-results dialog is shown unless one is already on screen.
                        if (mInfoLoadedDialog == null) {
                            showInfoLoadedDialog();
                        } else if (!mInfoLoadedDialog.isShowing()) {
                            showInfoLoadedDialog();
                        }
                    }
                });

                return;
            }

            int zoom;
            int zoomType = (int) params[2];
            // Zoom classes 0 to 3 map to zoom 2, 7, 10 and 14; for example class 2 centers at zoom
            // 10, and any other class uses 12.
            switch (zoomType) {
                case 0:
                    zoom = 2;
                    break;
                case 1:
                    zoom = 7;
                    break;
                case 2:
                    zoom = 10;
                    break;
                case 3:
                    zoom = 14;
                    break;
                default:
                    zoom = 12;
                    break;
            }
            final double centerLat = params[0];
            final double centerLon = params[1];

            // Flag 1 also loads spots around the found center, nowcast spots in nowcast mode and
            // stations otherwise, back through this same listener.
            if (dataLoaded == 1) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(centerLat);
                location.setLongitude(centerLon);
                RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, mode == MODE_NOWCAST ? SpotSetRequest.NOWCAST : SpotSetRequest.OBSERVATION, spotLoadingListener);
            }
            Log.d("Map animate", centerLat + " | " + centerLon + " | " + zoomType + " | " + zoom);
            final int zoomLevel = zoom;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), zoomLevel));
                }
            });
        }
    };

    /**
     * Used when a clicked spot lacks wind direction text; the fetched spot only refills the open
     * preview and does not redraw any markers.
     */
    private SpotSetRequest.IOnSpotSetRequestListener nowcastLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            if (!isAdded() || getActivity() == null) return;
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null) {
                        for (Spot s : spots) {
                            if (getActivity() != null && s.getSpotId() == lastSelectedSpot.getSpotId()) {
                                SpotAdapter ad = new SpotAdapter(getActivity(), R.layout.spot_list_item, s);
                                ad.fillView(markerView);
                                break;
                            }
                        }
                    }
                }
            });

        }

        @Override
        public void onSpotLoadFailed() {

        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] params) {

        }
    };

    /**
     * Receives bounds-based spot sets, favorites and onsite reports. It follows
     * spotLoadingListener, but live wind keeps its running forecast task because that mode shows
     * spots and a flow overlay together.
     */
    private IAllSpotsListener allSpotsListener = new IAllSpotsListener() {
        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            if (!isAdded() || getActivity() == null) return;
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Live wind needs its forecast task for the flow overlay, so only other modes
                    // cancel it here.
                    if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING && mode != MODE_LIVE_WIND) {
                        getFMTask.cancel(true);
                    }
                    if (updateMarkersTask != null) updateMarkersTask.cancel(true);
                    if (!isCleared) {
                        clearMap(false);
                        isCleared = true;
                    }

                    shouldLoadData = true;

                    // mode 3: favorites
                    if (mode == MODE_FAVORITES) {
                        if (spots == null || spots.isEmpty()) {
                            emptyFavoritesView.setVisibility(View.VISIBLE);
                        } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                            emptyFavoritesView.setVisibility(View.GONE);
                        }
                    } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                        emptyFavoritesView.setVisibility(View.GONE);
                    }

                    if (isForecastMode()) return;

                    if (!imageManagerInitializated) return;
                    if (shouldCenter) updateOnScroll = false;
                    // Unlike spotLoadingListener this does not refill the preview; it only adds
                    // the selected spot back when the previous list lacked it.
                    if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null && !spotList.contains(lastSelectedSpot)) {
                        spots.add(lastSelectedSpot);
                    }
                    updateMarkersTask = new UpdateMarkersTask(getActivity(), mMap, spots, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
                    Log.d("START UPDATE ", "MARKERS");
                    updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    if (spots != null) {
                        spotList = spots;
                    }
                    if (shouldCenter) {
                        shouldCenter = false;
                    }
                }
            });
        }

        @Override
        public void onSpotLoadFailed() {
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] params) {
            if (!isAdded()) return;
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }

            mSpotOnsiteAnimationLoaded = true;


            int dataLoaded = (int) params[3];
            if (dataLoaded == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInfoLoadedDialog == null) {
                            showInfoLoadedDialog();
                        } else if (!mInfoLoadedDialog.isShowing()) {
                            showInfoLoadedDialog();
                        }
                    }
                });

                return;
            }

            int zoom;
            int zoomType = (int) params[2];
            switch (zoomType) {
                case 0:
                    zoom = 2;
                    break;
                case 1:
                    zoom = 7;
                    break;
                case 2:
                    zoom = 10;
                    break;
                case 3:
                    zoom = 14;
                    break;
                default:
                    zoom = 12;
                    break;
            }
            final double centerLat = params[0];
            final double centerLon = params[1];

            Log.d("Map animate 955", centerLat + " | " + centerLon + " | " + zoomType + " | " + zoom);
            final int zoomLevel = zoom;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), zoomLevel));
                }
            });
        }

        // Each report whose image finished loading triggers a re-cluster so that its marker
        // appears.
        @Override
        public void onOnsiteReportLoaded(OnsiteReportGet report) {
            reclusterOnsiteReports();
            mSpotOnsiteAnimationLoaded = true;
        }

        // Onsite reports replace the map contents once per request, then UpdateOnsiteTask adds
        // them to the cluster manager and reports each finished image through
        // onsiteReportsListener.
        @Override
        public void onGetOnsiteReports(List<OnsiteReportGet> reports) {
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            if (!isAdded() || getActivity() == null) return;

            if (!isCleared) {
                clearMap(false);
                isCleared = true;
            }

            updateOnsiteTask = new UpdateOnsiteTask(getActivity(), imageManager, reports, clusterManager, onsiteReportsListener);
            updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    };

    // an info window adapter for displaying forecast
    private GoogleMap.InfoWindowAdapter forecastInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        // Returning null here and a view from getInfoWindow makes the map use infoWindow as the
        // whole window frame.
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        // Builds the forecast info window for a marker. The first call fetches point data and
        // returns the empty window; the data handler then re-shows the window so a second call
        // returns it filled.
        @Override
        public View getInfoWindow(final Marker marker) {

            // The save button inside the window needs to know which marker it belongs to.
            saveSpotBtnListener.setMarker(marker);

            mainTitle.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            windSpeed.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);

            // MapWrapperLayout is told which marker and window are shown, so touches on the
            // window's buttons can be routed to their listeners.
            mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);

            // The model id stays -1 if selectedModelId is empty or not a number.
            int modelid = -1;
            try {
                modelid = Integer.parseInt(selectedModelId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Only the first call for a marker fetches data; the older request is cancelled first
            // so only the newest reply fills the window.
            if (updateForecastInfo) {
                if (modelDataByLatLonReuest != null)
                    modelDataByLatLonReuest.cancel(true);

                // Old text is cleared and the content hidden until the new values arrive.
                title.setText("");
                windSpeed.setText("");
                date.setText("");
                info.setText("");

                contentLayout.setVisibility(View.INVISIBLE);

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

                        List<ModelData> modelDatas = (List<ModelData>) msg.obj;
                        // Element 1 of the reply list holds the model data used here; a null entry
                        // leaves the window empty.
                        ModelData modelData = modelDatas.get(1);

                        if (modelData == null)
                            return;

                        ArrayList<ModelDataObject> values = modelData.getModelData();

                        title.setText(R.string.forecasted_wind);
                        // The active step is parsed with its offset and reformatted in UTC to
                        // match the model's run time strings; for example 12:00:00-0500 becomes
                        // 17:00:00+0000.
                        SimpleDateFormat activeParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                        SimpleDateFormat dateOutputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                        dateOutputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                        try {
                            String currentTargetTS = dateOutputFormatter.format(activeParser.parse(activeModelTimeStep));

                            // find the entry matching the active time step
                            int itr = 0;
                            for (ModelDataObject mdo : values) {
                                if (mdo.getModel_run_time_utc().equals(currentTargetTS)) {
                                    break;
                                }
                                itr++;
                            }

                            // If no entry matched, itr equals the list size and the first entry is
                            // used instead.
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

                            String windUnit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                                    .getString("wind_speed_unit", "mph");
                            windSpeed.setText(String.format("%.1f %s %s",
                                    windSpeedVal, windUnit, windspeedTxt));
                            date.setText(datetxt);
                            info.setText(infoTxt);

                            // create a spot-like object
                            forecastSpot = new Spot();
                            // The name is the coordinates to three decimals, formatted with
                            // Locale.US so the separator is always a point, for example
                            // (41.500,-70.250).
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

                        // Re-showing makes the map call getInfoWindow again; with
                        // updateForecastInfo now false that call skips the fetch and returns the
                        // filled view.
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
        // Registered in onAttach for the local WF_LOGIN_SUCCESS broadcast, so after sign-in the
        // stored features decide the upsell button again.
        @Override
        public void onReceive(Context context, Intent intent) {
            checkFeatures();
        }
    };

    /**
     * Passed to UpdateOnsiteTask, which calls it for report lists and again for each report whose
     * image has loaded.
     */
    private GetOnsiteReportsRequest.IOnGetOnsiteReportsListener onsiteReportsListener = new GetOnsiteReportsRequest.IOnGetOnsiteReportsListener() {
        @Override
        public void onGetOnsiteReports(List<OnsiteReportGet> reports) {


            if (mTileOvelayLoaded == true) {
            hideProgressBar();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    infoProgress.setVisibility(View.GONE);
                }
            });
            }

            mSpotOnsiteAnimationLoaded = true;
            if (!isAdded() || getActivity() == null)
                return;

            // Report arrival also refreshes the banner while the static refreshAds flag is set.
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
            updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }

        @Override
        public void onOnsiteReportLoaded(OnsiteReportGet report) {
            reclusterOnsiteReports();
            mSpotOnsiteAnimationLoaded = true;
        }
    };

    /**
     * Resumes the flow overlay that the bottom sheets pause; only flow map and live wind draw it.
     */
    public void resumeFlowIfNeeded(){
        if ((getMode() == MODE_WIND_FLOW || getMode() == MODE_LIVE_WIND) && overlayFlowView != null){
            overlayFlowView.resume();
        }
    }

    // factory
    public static UniversalMapFragment instance(int analysisMode) {

        // create fragment
        UniversalMapFragment fragment = new UniversalMapFragment();

        // set bundle arguments
        Bundle args = new Bundle();
        // A negative mode means the caller has no preference, so the last mode stored under
        // observation_map_mode is used, defaulting to 0, observation.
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

        // Radar (5) and satellite (6) start with the slider on the newest frame, 24, when a
        // previous view's slider exists.
        if (analysisMode == 5 || analysisMode == 6) {
            // set seek bar progress
            if (mSeekBar != null) {
                mSeekBar.setProgress(24);
                mSeekBar.setSecondaryProgress(0);
            }
        }
        return fragment;
    }

    /**
     * Forecast modes are wind, flow map, temperature and pressure, plus custom mode with any
     * forecast layer on. Live wind is not included, so callers check it separately. The custom
     * branch reads mSettings and so needs it to be set.
     */
    private Boolean isForecastMode(){
        return ( mode == MODE_FORECAST || mode == MODE_WIND_FLOW ||  mode == MODE_FORECAST_PRESSURE || mode == MODE_FORECAST_TEMP  ||
                (mode == MODE_CUSTOM  && (mSettings.isWindforecast() || mSettings.isTempforecast() ||
                        mSettings.isPressureforecast() )));
    }

    /**
     * progress indexes dateValues and values past its end are ignored. Setting currentDateValue
     * also changes the date that tile providers use for the next tiles.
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
     * Whole hours from d1 to d2, truncated toward zero; for example 00:00 to 08:59 gives 8, and a
     * d2 before d1 gives a negative count.
     */
    private static int hoursBetween(Date d1, Date d2) {
        return (int)( (d2.getTime() - d1.getTime()) / (1000 * 60 * 60));
    }

    /**
     * The flow overlay is paused while a sheet covers the map; the isAdded check keeps the same
     * sheet instance from being shown twice.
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
     * Analytics label for the screen that started a forecast change; modes without a forecast give
     * an empty string.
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
    /**
     * The sheet is given the camera center and zoom as a "lat,lon,zoom" string and the initiator
     * label before it is shown.
     */
    private void showForecastModels(){
        pauseFlowIfNeeded();
        if( ! forecastModelBottomSheet.isAdded() ) {
            if (mMap != null) {
                forecastModelBottomSheet.forecastMapLocation = mMap.getCameraPosition().target.latitude + "," + mMap.getCameraPosition().target.longitude +
                        "," + mMap.getCameraPosition().zoom;
            }
                forecastModelBottomSheet.forecastInitiator = forecastInitiatorForMode();

            forecastModelBottomSheet.show(getChildFragmentManager(), "bottom sheet message");
        }
    }
    /**
     * Shows the mode buttons whose tag is in the ButtonPins preference set, in the fixed order
     * below, and records them in pinnedButtons. The divider of the last shown button is hidden:
     * counter reaches the set size at the last match, so with pins for radar and satellite the
     * satellite divider is hidden. A null set hides the whole bar.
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
            // Highlights the button of the current mode among the pinned ones.
            changeButtonColorOnTap(mode);
        } else {
            mapButtonsWrapper.setVisibility(View.GONE);
        }
    }
    /**
     * Needs a view to have been created, since mSeekBar is only set in onCreateView.
     */
    public static void updateSeekBarExternal(int progress){
        mSeekBar.setProgress(progress);

    }

    /**
     * Shown for sea surface, favorites and nautical when the user is not signed in; the sign-in
     * button replaces this fragment with the settings fragment.
     */
    private void showMembershipRequiredDialog() {
        if (getContext() == null)
            return;

        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.membership_required_dialog);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.findViewById(R.id.membership_sign_in_button).setOnClickListener(view -> {
            dialog.dismiss();
            fragmentLoader.replaceFragment(new SettingsFragment());
        });

        dialog.findViewById(R.id.membership_cancel_button).setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * isInfoLoadedDialog stays true while the dialog is shown so a rotation can reopen it through
     * showDialogs; dismissing or cancelling clears it.
     */
    private void showInfoLoadedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("We couldn't find any wind information near"
                + " where you searched.  Try entering a City, Zip, Postal Code, "
                + "Lat/Lon, or Beach name.")
                .setTitle("No Results")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        mInfoLoadedDialog = builder.create();
        mInfoLoadedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                isInfoLoadedDialog = false;
            }
        });
        mInfoLoadedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                isInfoLoadedDialog = false;
            }
        });
        mInfoLoadedDialog.show();
        isInfoLoadedDialog = true;
    }

    /**
     * The dialog is built once and reused. mSearchView is the same EditText each time, prefilled
     * with mActionbarText, which holds text restored after rotation.
     */
    private void showSearchDialog() {
        if (mActionbarText != null) {
            mSearchView.setText(mActionbarText);
            mSearchView.setSelection(mSearchView.length());
        } else {

            mSearchView.setText("");
        }
        if (mSearchDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(mSearchView);
            builder.setTitle(R.string.Search)
                    .setCancelable(false).setNeutralButton(R.string.Search, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            performSearch();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.MyLocation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onLocationClicked();
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            isSearchDialog = false;
                        }
                    });
            mSearchDialog = builder.create();
            // Keeps the keyboard open while the dialog is on screen.
            mSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {

                }
            });
            mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {

                }
            });

        } else {
            mSearchDialog.setView(mSearchView);
        }
        mSearchDialog.show();
        isSearchDialog = true;
    }

    /**
     * Request code 10 comes from onLocationClicked. When the search dialog was open and permission
     * is granted, the last known location becomes a "lat,lon" query that is searched at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                if (isSearchDialog) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Location loc = LocationRequest.getProvidersLocation(getActivity());
                        if (loc != null) {
                            String text = String.format("%f,%f", loc.getLatitude(), loc.getLongitude());
                            mSearchView.setText(text);
                            performSearch();
                            isSearchDialog = false;
                        }
                    }
                }
                break;
        }
    }

    /**
     * The permission result arrives in onRequestPermissionsResult with code 10. The analytics
     * event logs searchLat and searchLong as three-decimal text, not the new location.
     */
    public void onLocationClicked() {
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        }, 10);
        if (isAdded() && getActivity() != null && getContext() != null) {
            String location = String.format("%.3f,%.3f", searchLat, searchLong);
            AnalyticsHelper.getInstance().logSearchEvent(location, "Search_Dialog", getContext());
        }

    }

    /**
     * Prefills the name with restored text, or with the Map string and this profile's saved-map
     * count, so after three saves the count shown is 3. The dialog is built once; later calls only
     * swap in the layout and change the negative button text between discard and cancel.
     */
    public void showSaveMapDialog(final boolean outside) {
        isOutside = outside;
        if (mSaveMapText != null) {
            mSaveMapViewTxt.setText(mSaveMapText);
        } else {

            mSaveMapViewTxt.setText("");
            int userProfileId = RequestManager.getInstance(getActivity()).getUser()
                    .getActiveProfileId();
            mSaveMapViewTxt.setText(getString(R.string.Map) + " "
                    + PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                    "map_count" + userProfileId, 0));
        }
        mSaveMapViewTxt.setSelection(mSaveMapViewTxt.length());
        String negativeButtonText = outside ? getString(R.string.discard) : getString(R.string.Cancel);
        if (mSaveMapDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(mSaveMapLayout);
            builder.setTitle(R.string.map_name)
                    .setCancelable(false).setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Saving needs the network, a map and settings; without them nothing
                            // is sent, but the dialog still closes and the leaving choice is still
                            // reported.
                            if (Util.isNetworkConnected(getActivity())) {
                                if (mMap != null && mSettings != null) {
                                    saveMap(mSaveMapViewTxt.getText().toString());
                                }

                            } else {
                                Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                            }
                            sSettingsChanged = false;
                            // The listeners are built once, so they read isOutside, which each
                            // call sets, rather than the outside value of the first call.
                            if (isOutside) {
                                mSaveMapListener.onChoiceMade();
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            sSettingsChanged = false;
                            if (isOutside) {
                                mSaveMapListener.onChoiceMade();
                            }
                            dialog.dismiss();
                        }
                    });
            mSaveMapDialog = builder.create();
            mSaveMapDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mSaveMapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    isSaveMapDialog = false;
                }
            });
            mSaveMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    isSaveMapDialog = false;
                }
            });
        } else {
            mSaveMapDialog.setView(mSaveMapLayout);
            mSaveMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(negativeButtonText);
        }
        mSaveMapDialog.show();
        isSaveMapDialog = true;
    }

    /**
     * Reopens dialogs that were open before recreation; setupMap calls it once the map exists.
     */
    private void showDialogs() {
        if (isInfoLoadedDialog) {
            showInfoLoadedDialog();
        }
        if (isSearchDialog) {
            showSearchDialog();
        }
        if (isSaveMapDialog) {
            showSaveMapDialog(isOutside);
        }
    }

    /**
     * The activity becomes the save-map listener only if it implements the interface; otherwise
     * mSaveMapListener stays null.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ISaveMapDialogListener) {
            mSaveMapListener = (ISaveMapDialogListener) activity;
        }
        // Registered here and unregistered in onDetach, so the receiver lives exactly as long as
        // the attachment.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateAvailableFeaturesListener,
                new IntentFilter("WF_LOGIN_SUCCESS"));

    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateAvailableFeaturesListener);
        super.onDetach();
    }

    /**
     * Two disk cache tasks run in parallel: one clears the image cache when the stored version
     * code is lower than the installed one, the other builds imageManager and performs any reload
     * that was deferred while it was missing.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the image cache once after an app update
        new InitDiskCacheTask(getActivity()) {

            @Override
            protected void onPostExecute(DiskLruImageCache cache) {

                if (getActivity() != null) {
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    int storedVersion = preferences.getInt("storedVersion", 1);
                    // If the package lookup fails, codeVersion stays 1, and since the stored
                    // version defaults to 1 no clear happens.
                    int codeVersion = 1;
                    try {
                        codeVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),
                                0).versionCode;
                    } catch (Exception e) {

                    }
                    if (storedVersion < codeVersion) {
                        cache.clearCache();
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putInt("storedVersion", codeVersion)
                                .commit();
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
        new InitDiskCacheTask(getActivity()) {
            @Override
            protected void onPostExecute(DiskLruImageCache cache) {
                // Markers, onsite reports and forecast images all depend on this manager; until it
                // exists the spot listeners return before drawing and set shouldLoadData instead.
                imageManager = new ImageManager(cache, getActivity());
                imageManagerInitializated = true;
                if (shouldLoadData) {
                    refreshLastSearch();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isInfoLoadedDialog", isInfoLoadedDialog);
        outState.putBoolean("isSearchDialog", isSearchDialog);
        outState.putBoolean("isSaveMapDialog", isSaveMapDialog);
        outState.putBoolean("isOutside", isOutside);
        if (isSearchDialog && mSearchView != null) {
            outState.putString("mActionbarText", mSearchView.getText().toString());
        }
        outState.putSerializable("mSettings", mSettings);
        if (isSaveMapDialog && mSaveMapViewTxt != null) {
            outState.putString("mSaveMapViewTxt", mSaveMapViewTxt.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds views and listeners only; setup that needs the map waits in setupMapDelayed,
        // which polls every 200 ms until onMapReady has set mMap.
        super.onCreateView(inflater, container, savedInstanceState);


        mInflater = inflater;
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // The mode comes from the stored preference; sea surface is not restored and falls back to
        // observation.
        mode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("observation_map_mode", 0);
        if (mode == MODE_SEA_SURFACE)
            mode = 0;

        final View v = inflater.inflate(R.layout.observation_fragment, container, false);

        if (actionBarHolder != null) {
            actionBarHolder.headerLogo.setVisibility(View.GONE);
            actionBarHolder.headerIcon.setVisibility(View.GONE);
        }

        // The search and save-map views are inflated once here and reused by their dialogs.
        mSearchView = (EditText) inflater.inflate(R.layout.search_dialog, null);

        //Save Map Layout
        mSaveMapLayout = (RelativeLayout) inflater.inflate(R.layout.save_map_dialog, null);
        mSaveMapViewTxt = mSaveMapLayout.findViewById(R.id.save_map_txt);

        // Restores dialog state and settings written by onSaveInstanceState.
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

        // Portrait hides the status bar; landscape leaves the window flags as they are.
        if (!Util.isLandscape(getActivity()))
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Radar tiles cached by an earlier session are deleted.
        Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/RADAR"));

        map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "none");

        autoRefreshIntent = new Intent(getActivity(), AutoUpdateService.class);
        // AutoUpdateService sends refresh messages back through this Messenger to
        // autoRefreshHandler.
        autoRefreshIntent.putExtra("com.calvarix.android.autoupdateservice.EXTRA_MESSENGER", new Messenger(autoRefreshHandler));

        emptyFavoritesView = v.findViewById(R.id.emptyListView);
        fixBackgroundRepeat(emptyFavoritesView);

        customAnimationView = v.findViewById(R.id.anim_view);
        // imageManager is usually still null at this point; DownloadFiles sets it on the view
        // again before playing.
        customAnimationView.setImageManager(imageManager);

        customAnimationView.setVisibility(View.GONE);

        // A saved map's position is written to the last-position keys so the camera built below
        // starts there.
        if (sLoadSavedMap) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putFloat("last_lat", (float) sSavedMap.getLat())
                    .putFloat("last_lon", (float) sSavedMap.getLon())
                    .putFloat("last_zoom", sSavedMap.getZoom())
                    .commit();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The initial camera comes from the position stored at the last pause or scroll, with 0
        // for any missing value.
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
        if (map_type.equalsIgnoreCase(getString(R.string.Satellite)))
            mapOps.mapType(GoogleMap.MAP_TYPE_SATELLITE);
        else if (map_type.equalsIgnoreCase(getString(R.string.Map)))
            mapOps.mapType(GoogleMap.MAP_TYPE_NORMAL);
        else if (map_type.equalsIgnoreCase(getString(R.string.settings_map_type_terrain)))
            mapOps.mapType(GoogleMap.MAP_TYPE_HYBRID);

        mapFragment = SupportMapFragment.newInstance(mapOps);

        Log.d("", "MultiFlipperMap in Universal  mapView = v.findViewById(R.id.MultiFlipperMap);");
        v.findViewById(R.id.MultiFlipperMap);
        // Any map fragment left from a previous view is removed and a new one built from these
        // options is added.
        Fragment curFrag = getChildFragmentManager().findFragmentById(R.id.MultiFlipperMap);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (curFrag != null)
            ft.remove(curFrag);
        Log.d("", "MultiFlipperMap in Universal  ft.add(R.id.MultiFlipperMap, mapFragment)");
        ft.add(R.id.MultiFlipperMap, mapFragment).commit();

        //requires to be asynchronous
        mapFragment.getMapAsync(this);

        updateMapType();

        // Settings are built unless some already exist, for example restored from saved state, and
        // a rebuild is not forced.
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


        // With ads hidden, the ad bar is removed and bottom margins of the blocker, map type
        // button, slider and preview are set in dp times density; for example 72 dp is 216 px at
        // density 3.
        String hideAds = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("hide_ads", "0");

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
            layout.setVisibility(View.VISIBLE);
            mAdsView.setVisibility(View.GONE);

            requestBanner();
        }

        flowMapButton = v.findViewById(R.id.flow_map_button);
        // Each button's id is set to its mode number so changeButtonColorOnTap can find the
        // current mode's button by id.
        flowMapButton.setId(12);
        flowMapButton.setOnClickListener(view12 -> {
            changeButtonColorOnTap(12);
            setMode(MODE_WIND_FLOW);
        });
        flowMapWrapper = v.findViewById(R.id.flow_map_wrapper);
        flowMapDivider = v.findViewById(R.id.flow_map_divider);

        windForecastButton = v.findViewById(R.id.wind_forecast_button);
        windForecastButton.setId(2);
        windForecastButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(2);
            setMode(MODE_FORECAST);
        });
        windForecastWrapper = v.findViewById(R.id.wind_forecast_wrapper);
        windForecastDivider = v.findViewById(R.id.wind_forecast_divider);

        tempForecastButton = v.findViewById(R.id.temp_forecast_button);
        tempForecastButton.setId(8);
        tempForecastButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(8);
            setMode(MODE_FORECAST_TEMP);
        });
        tempForecastWrapper = v.findViewById(R.id.temp_forecast_wrapper);
        tempForecastDivider = v.findViewById(R.id.temp_forecast_divider);

        pressureForecastButton = v.findViewById(R.id.pressure_forecast_button);
        pressureForecastButton.setId(9);
        pressureForecastButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(9);
            setMode(MODE_FORECAST_PRESSURE);
        });
        pressureForecastWrapper = v.findViewById(R.id.pressure_forecast_wrapper);
        pressureForecastDivider = v.findViewById(R.id.pressure_forecast_divider);


        windButton = v.findViewById(R.id.wind_button);
        windButton.setId(0);
        windButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(0);
            setMode(MODE_OBSERVATION);
        });
        windWrapper = v.findViewById(R.id.wind_wrapper);
        windDivider = v.findViewById(R.id.wind_divider);

        liveWindButton = v.findViewById(R.id.live_wind_button);
        liveWindButton.setId(13);
        liveWindButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(13);
            setMode(MODE_LIVE_WIND);
        });
        liveWindWrapper = v.findViewById(R.id.live_wind_wrapper);
        liveWindDivider = v.findViewById(R.id.live_wind_divider);

        nowcastWrapper = v.findViewById(R.id.nowcast_wrapper);
        nowcastDivider = v.findViewById(R.id.nowcast_divider);
        nowcastButton = v.findViewById(R.id.nowcast_button);
        nowcastButton.setId(4);
        nowcastButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(4);
            setMode(MODE_NOWCAST);
        });


        radarButton = v.findViewById(R.id.radar_button);
        radarButton.setId(5);
        radarButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(5);
            setMode(MODE_RADAR);
        });
        radarWrapper = v.findViewById(R.id.radar_wrapper);
        radarDivider = v.findViewById(R.id.radar_divider);


        satButton = v.findViewById(R.id.satellite_button);
        satButton.setId(6);
        satButton.setOnClickListener(view1 -> {
            changeButtonColorOnTap(6);
            setMode(MODE_SATELLITE);
        });
        satWrapper = v.findViewById(R.id.satellite_wrapper);
        satDivider = v.findViewById(R.id.satellite_divider);

        sstButton = v.findViewById(R.id.sst_button);
        sstButton.setId(7);
        sstButton.setOnClickListener(view1 -> {
            // Sea surface, favorites and nautical require sign-in; otherwise the membership dialog
            // opens instead of switching mode.
            if (getContext() == null)
                return;

            if (!RequestManager.getInstance(getContext()).isSignedIn()) {
                showMembershipRequiredDialog();
            } else {
                changeButtonColorOnTap(7);
                setMode(MODE_SEA_SURFACE);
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
                setMode(MODE_FAVORITES);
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
                setMode(MODE_NWS_ALERTS);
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
                setMode(MODE_NAUTICAL);
            }

        });
        nauticalWrapper = v.findViewById(R.id.nautical_wrapper);
        nauticalDivider = v.findViewById(R.id.nautical_divider);

        zoomButtonsWrapper = v.findViewById(R.id.map_zoom_wrapper);
        mapButtonsWrapper = v.findViewById(R.id.map_type_buttons);
        zoomBottomMargin = v.findViewById(R.id.zoom_bottom_margin);
        settingsBottomMargin = v.findViewById(R.id.settings_bottom_margin);
        // Pinned buttons and zoom controls depend on preferences, so they are applied once every
        // button view has been found.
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

        // The model label opens the model picker in forecast and live wind modes and the profile
        // picker in favorites.
        mapModelText.setOnClickListener(clickedView -> {
            if (isForecastMode() || mode == MODE_LIVE_WIND) {
                showForecastModels();
            } else if (mode == MODE_FAVORITES) {
                profilesBottomSheetFragment.show(getChildFragmentManager(), "bottom sheet message");
            }
        });


        // Model lists are synchronized because GetForecastMapTask fills them on a background
        // thread while click handlers read them on the UI thread.
        modelNames = Collections.synchronizedList(new LinkedList<String>());
        modelIds = Collections.synchronizedList(new LinkedList<String>());
        validModelTimeSteps = Collections.synchronizedList(new LinkedList<String>());
        validModelTimeStepLabels = Collections.synchronizedList(new LinkedList<String>());
        validModelMetaLabels = Collections.synchronizedList(new LinkedList<String>());
        selectedModelName = "";
        selectedModelId = "";
        activeModelTimeStep = "";
        forecastModels = new ArrayList<>();

        // Restored settings may already hold a model list, so the picker works before the first
        // forecast task returns.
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
        // Shows the label of the current step, then moves one step back and applies it. Labels
        // look like "<day and time> (+6 hrs)": the part before "(" fills the date line and the
        // part inside the parentheses fills the sublabel.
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

                            String[] splitLabel = currentLabel.split("\\(");

                            mDateTextView.setText(splitLabel[0]);
                            forecastDateSublabel.setText(splitLabel[1].replace(")", ""));

                        }
                        // setProgress clamps at 0, so pressing back on the first step applies step
                        // 0 again.
                        if (mSeekBar.getProgress() == previousLevel) {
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
                            // At the last step setProgress clamps to the slider maximum, so the
                            // same step is applied again.
                            mSeekBar.setProgress(previousLevel + 1);
                            setTimeModel(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });

        final RelativeLayout handle = v.findViewById(R.id.handle);
        // Swiping the preview handle away closes the preview.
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
        // Tapping the preview opens the spot's detail screen; the activity starts it, so the
        // result with VIEW_SPOT_REQUEST goes to the activity.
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
                    intent.putExtra("key_spot_bundle", lastSelectedSpot);
                    intent.putExtra("KEY_PAGE", 0);
                    getActivity().startActivityForResult(intent, VIEW_SPOT_REQUEST);

                }
            }
        });

        upgradeLayout = v.findViewById(R.id.upsellStationLayout);
        upgradeLayout.setVisibility(View.GONE);

        // lastSelectedSpot is only non-null here when the fragment object itself was kept; then
        // the preview is shown and refilled.
        if (savedInstanceState != null && lastSelectedSpot != null) {
            markerView.setVisibility(View.VISIBLE);
            SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
            spotAdapter.fillView(markerView);
        }


        // Default model label until a forecast task picks a model.
        if (selectedModelName.equalsIgnoreCase("")) {
            selectedModelName = "Quicklook";
        }

        radarBottomLayout = v.findViewById(R.id.radarBottomLayout);
        radarTopLayout = v.findViewById(R.id.radarTopLayout);
        forecastDateSublabel = v.findViewById(R.id.dateSublabel);

        if (isAdded()) {
            if (getActivity() != null) {
                try {
                    MapsInitializer.initialize(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Radar time starts at the current radar time until refreshRadar loads the real frame
        // list.
        if (currentDateValue == null) {
            currentDateValue = Utils.getCurrentRadarTimeValue();
        }

        playPauseButton = (ImageButton) v.findViewById(R.id.play_pause_button);
        // While playing or loading, a press pauses, and radar loading is abandoned at once.
        // Otherwise a press resumes a loaded animation or, when none is loaded, resets the slider
        // and rebuilds frames for the current camera.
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
                    // For radar, loading is cancelled so the branch below pauses.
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
                    if (!Util.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    } else {
                        customAnimationView.setVisibility(View.VISIBLE);
                        playPauseButton.setImageResource(R.drawable.pause_fill);

                        isNotMoved = true;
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

        if (!customAnimationView.isPlaying()) {
            if (currentDateValue != null) {
                mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
            } else {
                mDateTextView.setText("Loading...");
            }
        } else {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        }
        if (dateStrings == null) {
            dateStrings = new ArrayList<>();
        }
        if (dateValues == null) {
            dateValues = new ArrayList<>();
        }

        // Progress 0 is the first forecast step; radar code later moves it to 24, the newest
        // frame.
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

        // Only user drags act: radar makes the chosen frame's overlay opaque and all others
        // transparent, forecast updates the labels and applies the step on release, and satellite
        // jumps to the loaded animation frame.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int originalProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {

                    if (mSettings.isRadar()) {

                        // Progress past the built frames snaps back to the newest frame, 24.
                        if (radarOverlayArray != null && radarOverlayArray.length > progress) {
                            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(progress)));
                            for (int i = 0; i < radarOverlayArray.length; i++) {
                                if (i == progress) {
                                    radarOverlayArray[i].setTransparency(0f);
                                } else {
                                    radarOverlayArray[i].setTransparency(1f);
                                }
                            }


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

                        if (progress < validModelTimeStepLabels.size()) {
                            String currentLabel = validModelTimeStepLabels.get(progress);
                            String[] splitLabel = currentLabel.split("\\(");

                            mDateTextView.setText(splitLabel[0]);
                            forecastDateSublabel.setText(splitLabel[1].replace(")", ""));
                        }

                    } else {
                        // Satellite frames come from the loaded animation; dateStrings and
                        // dateValues are indexed by the same progress. Without a loaded animation
                        // the thumb returns to where the drag started.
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

        rlLegend = v.findViewById(R.id.rl_legend);

        // The legend depends on mSettings, which must be set by this point.
        legendPages = getLegendPages();

        ViewPager legendViewPager = v.findViewById(R.id.pager_legend);
        legendAdapter = new LegendAdapter(legendPages);
        legendViewPager.setAdapter(legendAdapter);
        tabLayout = v.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(legendViewPager, true);

        lastSelectedMarker = null;

        upgradeButtonText = v.findViewById(R.id.upsellButtonText);
        upgradeButtonText.setPaintFlags(upgradeButtonText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        checkFeatures();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Fetches the sea surface date; its completion reloads forecast views.
        new GetSSTDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        // Map setup waits until onMapReady has supplied the map.
        setupMapDelayed(200);

        // Initialize bottom sheet fragments
        mapBottomSheet = new MapModeBottomSheetFragment();
        mapTypeBottomSheet = new MapTypeBottomSheetFragment();
        forecastModelBottomSheet = new ForecastModelBottomSheetFragment();
        profilesBottomSheetFragment = new ProfilesBottomSheetFragment();
        mapCustomizeBottomSheetFragment = new MapCustomizeFragment();

        return v;
    }

    /**
     * Visible bounds and a zoom value as sent to spot, onsite and forecast requests; getInfoHolder
     * fills it.
     */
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

  /**
   * Does nothing unless checkFeatures has set the field to true. The argument only picks the
   * bottom margin: 64 dp to sit above a visible slider, 14 dp otherwise, times the density.
   */
  private void showUpsellButtonWithSlider(Boolean upsellButtonShouldBeVisible) {
    if (this.upsellButtonShouldBeVisible != null) {
      if (this.upsellButtonShouldBeVisible) {
        float scale = requireContext().getResources().getDisplayMetrics().density;
        if (upsellButtonShouldBeVisible) {
          // Adds bottom margin so it can be moved with slider
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) upgradeLayout.getLayoutParams();
          layoutParams.setMargins((int) (8 * scale), 0, 0, (int) (64 * scale));
          upgradeLayout.setLayoutParams(layoutParams);
          upgradeLayout.setVisibility(View.VISIBLE);
        } else {
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) upgradeLayout.getLayoutParams();
          layoutParams.setMargins((int) (8 * scale), 0, 0, (int) (14 * scale));
          upgradeLayout.setLayoutParams(layoutParams);
          upgradeLayout.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Uses horizontal dpi divided by 160 rather than the logical density, so on a 480 xdpi screen 15
   * dp becomes 45 px.
   */
  public static int dpToPx(int dp, Context context) {
    float density = context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
    return Math.round(dp * density);
  }

  /**
   * Moves the map's own controls and logo 15 dp from the left and 45 dp from the top.
   */
  public static void setPaddingForGoogleLogo(GoogleMap map, Context context) {
    map.setPadding(dpToPx(15, context),
        dpToPx(45, context),
        dpToPx(0, context),
        dpToPx(0, context));
  }

  public void showSignInUpgrade() {
    getActivity()
        .getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.root, new SettingsFragment())
        .addToBackStack(null)
        .commit();
  }

  public void showCustomizeOptions() {
    mapCustomizeBottomSheetFragment.show(getChildFragmentManager(), "bottom sheet message");
  }

  /**
   * The matching button gets the accent: a circle drawable when it is first or last in the bar, a
   * plain accent color in between; all other buttons become transparent. Matching uses view ids,
   * which onCreateView set to mode numbers.
   */
  private void changeButtonColorOnTap(int buttonId) {
    if (pinnedButtons != null && pinnedButtons.size() > 0) {
      for (int i = 0; i < pinnedButtons.size(); i++) {
        ImageButton button = pinnedButtons.get(i);
        if (button.getId() == buttonId) {
          if (i == 0 || i == pinnedButtons.size() - 1) {
            if (pinnedButtons.size() == 1) {
              button.setBackground(getResources().getDrawable(R.drawable.circle_accent));
            } else {
              if (i == 0) {
                button.setBackground(getResources().getDrawable(R.drawable.circle_accent));
              } else if (i == pinnedButtons.size() - 1) {
                button.setBackground(getResources().getDrawable(R.drawable.circle_accent));
              }
            }

          } else {
            button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
          }
          button.setColorFilter(getResources().getColor(R.color.white));
        } else {
          button.setBackgroundColor(getResources().getColor(R.color.transparent));
          button.setColorFilter(getResources().getColor(R.color.white));
        }

      }
    }
  }

  /**
   * Fetches the user's profiles, stores them in settings and shows the active profile's name on
   * the model label, using the localized Favorites string for that profile.
   */
  private void loadProfiles() {
    if (getContext() != null) {
      if (Util.isNetworkConnected(getContext())) {
        com.braravio.library.request.RequestManager.getInstance().getProfiles(getContext(), WFConfig.apiKey, RequestManager.getInstance(getContext()).getUser().getToken(), new Handler() {
          @Override
          public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The handler was created on the UI thread, so its messages arrive there and views can
            // be set directly.
            Profiles profiles = (Profiles) msg.obj;
            mProfiles = profiles.getProfiles();
            mSettings.setProfiles((ArrayList<Profile>) mProfiles);
            int myProfId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
            for (Profile profile : mProfiles) {
              if (myProfId == profile.getProfileID()) {
                if (TextUtils.equals(profile.getName(), getString(R.string.Favorites)) && RequestManager.getInstance(getActivity()).isSignedIn()) {
                  RequestManager.getInstance(getActivity()).getUser();
                  mapModelTextLayout.setVisibility(View.VISIBLE);
                  mapModelText.setText((R.string.Favorites));
                  activeProfileName = "Favorites";
                } else {
                  mapModelTextLayout.setVisibility(View.VISIBLE);
                  mapModelText.setText(profile.getName());
                  activeProfileName = profile.getName();
                }
                break;
              }
            }
          }
        });
      } else {
        Toast.makeText(requireContext(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Replaces the advisory polygons with those the advisories service returns for the visible
   * bounds.
   */
  private void showAdvisories() {

    if (mMap == null) {
      return;
    }

    // remove current advisories
    for (Polygon polygon : advisoryPolygons) {
      polygon.remove();
    }
    advisoryPolygons.clear();

    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(getString(R.string.advisories_host) + "/wxengine/rest/")
        .addConverterFactory(GsonConverterFactory.create())
        .build();

    AdvisoriesService service = retrofit.create(AdvisoriesService.class);

    double mapMinLon, mapMaxLon, mapMinLat, mapMaxLat;

    Projection mapProjection = mMap.getProjection();
    // getInfoHolder swaps left and right in landscape below zoom 2.12, so in that case the request
    // also receives them swapped.
    MapInfoHolder infoHolder = this.getInfoHolder(mapProjection, mMap.getCameraPosition());

    mapMinLon = infoHolder.left;
    mapMaxLon = infoHolder.right;
    mapMinLat = infoHolder.bottom;
    mapMaxLat = infoHolder.top;

    Log.d("mapMinLon", String.valueOf(mapMinLon));
    Log.d("mapMaxLon", String.valueOf(mapMaxLon));
    Log.d("mapMinLat", String.valueOf(mapMinLat));
    Log.d("mapMaxLat", String.valueOf(mapMaxLat));

    service.getGovAlerts(mapMaxLat,
        mapMaxLon,
        mapMinLat,
        mapMinLon,
        WFHelper.getInstance().getToken(getActivity()))
        .enqueue(new Callback<NWSAlerts>() {
          @Override
          public void onResponse(Call<NWSAlerts> call, Response<NWSAlerts> response) {

            // error responses carry no body
            if (response.body() == null) {
              return;
            }

            Log.d("NWS RESPONSE ", " " + response.body().getAlerts().size());

            for (int i = 0; i < response.body().getAlerts().size(); i++) {

              NWSAlert alert = (NWSAlert) response.body().getAlerts().get(i);
              // Each alert's geometry is a list of polygons made of rings; only the first ring of
              // the first polygon is drawn.
              List<List<Double>> alertCoordinates = (List<List<Double>>) ((List) alert.getGeom().getGeom().getCoordinates().get(0)).get(0);

              // grab first item in list
              List<Double> coordinates = alertCoordinates.get(0);

              Log.d("NWS ALERT ", "COORDS " + alertCoordinates);

              PolygonOptions options = new PolygonOptions();
              for (int j = 0; j < alertCoordinates.size(); j++) {
                List<Double> coordinatePair = alertCoordinates.get(j);
                // Coordinates come as longitude, latitude pairs, so they are swapped for LatLng.
                options.add(new LatLng(coordinatePair.get(1), coordinatePair.get(0)));
              }

              // The alert color is a hex string without '#'; it is prefixed before parsing.
              int color = Color.parseColor(String.format("#%s", alert.getColor()));
              options.fillColor(color);

              Polygon polygon = mMap.addPolygon(options);
              // The alert is kept as the polygon's tag so onPolygonClick can show its detail.
              polygon.setTag(alert);
              polygon.setClickable(true);

              advisoryPolygons.add(polygon);

            }

          }

          @Override
          public void onFailure(Call<NWSAlerts> call, Throwable t) {
            Log.d("NWS RESPONSE ", " " + t.getLocalizedMessage());
          }
        });

  }

  /**
   * Shows the alert's title and HTML description; the dialog is sized to 80 percent of the visible
   * window after show(), once its window exists.
   */
  private void showAdvisoryDetail(NWSAlert alert) {

    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View advisoryDialog = getActivity().getLayoutInflater().inflate(R.layout.advisory_dialog, null);
    builder.setView(advisoryDialog);

    TextView advisoryTitle = advisoryDialog.findViewById(R.id.advisory_title);
    ImageView close = advisoryDialog.findViewById(R.id.advisory_close);
    TextView advisoryText = advisoryDialog.findViewById(R.id.advisory_text);

    advisoryTitle.setText(alert.getEvent());
    advisoryText.setText(Html.fromHtml(alert.getAlertDescription()));

    final AlertDialog alertDialog = builder.create();
    alertDialog.show();

    Rect rect = new Rect();
    Window window = getActivity().getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(rect);
    alertDialog.getWindow().setLayout((int) (rect.width() * 0.8f), ((int) (rect.height() * 0.8f)));
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("CLOSE ", "CLICKED");
        alertDialog.dismiss();
      }
    });

  }

  /**
   * Fetches radar timestamps, parses them as UTC, makes the newest current and re-adds one tile
   * overlay that draws currentDateValue. If more than 25 dates arrive only the newest 24 are kept;
   * for example 30 dates keep indexes 6 to 29.
   */
  private void refreshRadar() {
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(getString(R.string.radar_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build();

    RadarDatesService service = retrofit.create(RadarDatesService.class);
    service.getLatestRadarDate(getResources().getString(R.string.radar_api_key), "SeamlessHSR").enqueue(new Callback<RadarDates>() {
      @Override
      public void onResponse(Call<RadarDates> call, Response<RadarDates> response) {
        RadarDates radarDates = response.body();
        if (radarDates != null) {
          tileOverlays.clear();

          dateStrings.clear();
          dateValues.clear();
          //Removing Previous Overlays
          if (radarOverlayArray != null && radarOverlayArray.length > 0) {
            for (int i = 0; i < radarOverlayArray.length; i++)
              if (radarOverlayArray[i] != null) radarOverlayArray[i].remove();
          }
          radarOverlayArray = null;
          dateStrings = radarDates.getTimestamps();
          TimeZone timeZone = TimeZone.getTimeZone("UTC");
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
          formatter.setTimeZone(timeZone);
          for (int i = 0; i < dateStrings.size(); i++) {
            String dateString = dateStrings.get(i);

            try {
              Date date = formatter.parse(dateString);
              dateValues.add(date);
            } catch (ParseException e) {
              e.printStackTrace();
            }
          }

          // The last timestamp is the newest, so that frame is shown first.
          currentDateValue = dateValues.get(dateValues.size() - 1);

          if (dateValues.size() > 25) {
            dateValues = new ArrayList<>(dateValues.subList(dateValues.size() - 24, dateValues.size()));
          }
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
            customTileProvider.setMode(MODE_RADAR);//if previous mode was satellite we set it to radar
            tileOverlays.remove(customTileOverlay);
          }

          if (customTileOverlay != null)
            customTileOverlay.remove();

          customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
          customTileOverlay.setTransparency(0.0f);
          tileOverlays.add(customTileOverlay);

          // A maximum of 24 lines up with the 24 kept frames; progress at the maximum means the
          // newest frame.
          mSeekBar.setMax(24);
          mSeekBar.setSecondaryProgress(24);
          mSeekBar.setProgress(24);
          if (mDateTextView != null && !dateValues.isEmpty())
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
        }
      }

      @Override
      public void onFailure(Call<RadarDates> call, Throwable t) {

      }
    });

  }

  /**
   * Refetches the selected spot by id; the reply goes through spotLoadingListener, which redraws
   * the markers. Callers check that a spot is selected.
   */
  private void autoRefresh(){

    RequestManager.getInstance(getActivity()).getSpotById(lastSelectedSpot.getSpotId(), spotLoadingListener);

  }

  /**
   * Shows the newest radar time and draws the single-frame overlay; it needs a map and a network
   * connection.
   */
  private void setRadarSstTile() {
    if (mMap == null) {
      return;
    }
    if (mDateTextView != null && !dateValues.isEmpty())
      mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
    if (Util.isNetworkConnected(getActivity())) {
      // Radar is refreshed only when the radar setting is on and mode is not 6. Every other case
      // falls through to the satellite tiles.
      if (mSettings.isRadar() && mode != MODE_SATELLITE) {
        refreshRadar();
      } else {
        if (customTileProvider == null) {
          // Mode 6 is satellite. The provider is the same single instance as for radar, reused with
          // its mode switched.
          customTileProvider = new CustomTileProvider(6, currentDateValue) {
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
          customTileProvider.setMode(MODE_SATELLITE); //if previous mode was radar we set it to satellite
          tileOverlays.remove(customTileOverlay);
        }

        if (customTileOverlay != null)
          customTileOverlay.remove();

        customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
        tileOverlays.add(customTileOverlay);
      }
    } else {
      Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Applies slider index selectedIndex: updates both label lines, makes the matching time step
   * active, stores it in settings and requests a new forecast image, cancelling any image request
   * still running.
   */
  private void setTimeModel(int selectedIndex) {
    if (selectedIndex >= 0 && selectedIndex < validModelMetaLabels.size()) {
    }
    if (selectedIndex >= 0 && selectedIndex < validModelTimeStepLabels.size()) {
      String label = validModelTimeStepLabels.get(selectedIndex);
      String[] parts = label.split("\\(");
      mDateTextView.setText(parts[0]);
      forecastDateSublabel.setText(parts[1].replace(")", ""));

      Log.d("index", "" + selectedIndex);
      Log.d("index", "validModelTimeSteps=" + validModelTimeSteps.size());
      if (validModelTimeSteps != null && validModelTimeSteps.size() > 0) {
        if (selectedIndex < validModelTimeSteps.size()) {
          activeModelTimeStep = validModelTimeSteps.get(selectedIndex);
        } else {
          if (validModelTimeSteps.size() > 0) {
            activeModelTimeStep = validModelTimeSteps.get(validModelTimeSteps.size() - 1);
          }
        }
      }
      mSettings.setActiveModelTimeStep(activeModelTimeStep);
      if (getFMTask != null) {
        getFMTask.cancel(true);
      }
      forceFMRefresh();
    }

    checkTimeModeIndex(selectedIndex);
  }

  private void checkTimeModeIndex(int selectedIndex) {
    int nextIndex = selectedIndex - 1;

    if (selectedIndex >= 0 && selectedIndex < validModelTimeStepLabels.size()) {
      validModelTimeStepLabels.size();
      if (nextIndex >= 0) {
        validModelTimeStepLabels.size();
      }
    }
  }

  /**
   * Hides the activity's action bar and uses the fragment's own toolbar, placed below the status
   * bar and wired to open the side menu.
   */
  private void prepareActionBar() {

    if (getActivity() instanceof AppCompatActivity) {
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) {
        actionBar.hide();
      }
    }

    if (getView() == null) {
      return;
    }

    View toolbar = getView().findViewById(R.id.toolbar_container);

    if (toolbar != null) {
      toolbar.setBackgroundColor(Color.TRANSPARENT);
    }

    if (toolbar != null) {
      toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbar);
      ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
        // The status bar inset becomes a top margin rather than padding.
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), v.getPaddingBottom());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.topMargin = statusBarInsets.top; // Position below status bar
        v.setLayoutParams(params);
        return insets;
      });

      toolbar.requestApplyInsets();
    }

    if (toolbarHelper != null) {
      toolbarHelper.setHamburgerClickListener((View.OnClickListener) v -> {
        if (getActivity() instanceof SlidingFragmentActivity) {
          ((SlidingFragmentActivity) getActivity()).toggle();
        }
      });
    }

    // A spot or onsite load still in progress shows progress again.
    if (!mSpotOnsiteAnimationLoaded) {
      showProgressBar();
    }
  }

  /**
   * -1000 for both coordinates means no location, as passed by showOnsiteReportDialog.
   */
  private void startOnsiteReportActivity(double latitude, double longitude) {
    if (latitude == -1000 && longitude == -1000) {
      Toast.makeText(getActivity(), R.string.unnable_determine_location, Toast.LENGTH_SHORT).show();
    } else {
      OnsiteReportActivity.startForResult(getActivity(), latitude, longitude, ADD_REPORT_REQUEST);
    }

  }

    /**
     * Goes to zoom 8 at the given location when the my-location layer is on and has a position;
     * otherwise asks for permission and uses the last known provider location.
     */
    private void moveToMyLocation(Location location) {
        //request permission or show the msg with status denied
        if(mMap == null) {
            return;
        }
        if(!mMap.isMyLocationEnabled()){
            requestPermissionAndMoveCamera();
            return ;
        }

        if(mMap.getMyLocation() == null){
            requestPermissionAndMoveCamera();
            return;
        }

        if(location == null) return;
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8.0f));
    }

    private void requestPermissionAndMoveCamera() {
        requestPermission(new PermissionResultListener() {
            @Override
            public void onPermissionAllowed() {
                Location location =  getProvidersLocation();
               if(location == null)
                   return;


                if(mMap == null)
                    return;

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8.0f));
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(getContext(),R.string.LocationDenied,Toast.LENGTH_SHORT).show();
            }
        },Manifest.permission.ACCESS_FINE_LOCATION);
    }



    /**
     * Tries the last known GPS, then network, then passive location; returns null without
     * permission or when none has a position.
     */
    private Location getProvidersLocation() {
        Location location = null;
        Log.e("log_tag", "mlocManager=" + (mlocManager == null ? "null" : "not null"));
        if (mlocManager != null && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = mlocManager;
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Log.e("log_tag", "in getProvidersLocation LocationManager.GPS_PROVIDER=" + (location == null ? "null" : "not null"));
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Log.e("log_tag", "in getProvidersLocation LocationManager.NETWORK_PROVIDER=" + (location == null ? "null" : "not null"));
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    Log.e("log_tag", "in getProvidersLocation LocationManager.PASSIVE_PROVIDER=" + (location == null ? "null" : "not null"));
                }
            }
        }

        return location;
    }

    /**
     * Sets the title to the active profile's name, or to the user's name followed by Favorites for
     * the favorites profile.
     */
    private void updateTitle() {
        final int profileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
        if(getActivity() != null && Util.isNetworkConnected(getActivity()))
            com.braravio.library.request.RequestManager.getInstance().getProfiles(getActivity(), WFConfig.apiKey, RequestManager.getInstance(getActivity()).getUser().getToken(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if(!isAdded())
                        return;
                    Profiles profiles = (Profiles) msg.obj;
                    List<Profile> profileList = profiles.getProfiles();
                    if (profileList != null && !profileList.isEmpty()) {
                        for (Profile profile : profileList) {
                            if (profileId == profile.getProfileID()) {
                                if(TextUtils.equals(profile.getName(), getString(R.string.Favorites))
                                        && RequestManager.getInstance(getActivity()).isSignedIn()){ //if favorites then display "user's Favorites"
                                    User user = RequestManager.getInstance(getActivity()).getUser();
                                    if(actionBarHolder != null) {
                                        actionBarHolder.title.setText(user.getUsername() + "'s " + "Favorites");
                                    }
                                } else {
                                    if(actionBarHolder != null) {
                                        actionBarHolder.title.setText(profile.getName());
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        if(actionBarHolder != null)
                            actionBarHolder.title.setText(R.string.Favorites);
                        if(refreshAds){
                           refreshAds();
                        }
                    }
                }
            });
        else
            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
    }

    private void selectOnsiteReportsDuration() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int checked = prefs.getInt("onsite_reports_duration", 0);

        new AlertDialog.Builder(getActivity()).setTitle(R.string.Duration).setSingleChoiceItems(
                new CharSequence[] { getString(R.string.last_72_hours),  getString(R.string.last_48_hours), getString(R.string.last_24_hours)}, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt("onsite_reports_duration", which).commit();
                        dialog.dismiss();
                        refreshLastSearch();
                    }
                }).show();
    }

    /**
     * Analytics label for the mode; favorites (3) and nautical (10) give an empty string, which is
     * still compared and logged.
     */
    private String getModeString() {

        switch (mode) {
            case 0:
                return "Wind_Observation";
            case 1:
                return "Onsite_Reports";
            case 2:
                return "Forecast_Wind";
            case 4:
                return "Nowcast";
            case 8:
                return "Forecast_Temperature";
            case 9:
                return "Forecast_Pressure";
            case 6:
                return "Satellite";
            case 5:
                return "Radar";
            case 7:
                return "Sea_Surface";
            case 14:
                return "Nws_Alerts";
            case 11:
                return "Custom";
            case 13:
                return "Live_Wind";
            case 12:
                return "Flow_Map";
            default:
                return "";
        }
    }

    /**
     * Forecast modes start the auto update service; start refusals such as background limits are
     * caught and logged.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isForecastMode() && isAdded()) {
            try {
                getActivity().startService(autoRefreshIntent);
            } catch (SecurityException | IllegalStateException e) {
                Log.d("WAService", "Service start not allowed right now");
                Log.w("WAService", e.getMessage());
            }
        }

        if (getActivity() != null && "true".equalsIgnoreCase(RequestManager.getInstance(getActivity()).getUser().getCanToggleAds())) {
            String hide_ads = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("hide_ads", "0");
            hide_ads.equalsIgnoreCase("1");
        }
    }

    /**
     * Restarts the 30 second selected-spot refresh, re-applies the view state and legend, and logs
     * the mode once unless it was already reported.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Removing earlier callbacks keeps a single refresh chain even after repeated resumes.
        handler.removeCallbacksAndMessages(null);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                infoProgress.setVisibility(View.GONE);
                leftMenuCallListener.onUpdateTop();
            }

        });

        prepareActionBar();

        prepareMapView();

        if (isAdded() && getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Map", getContext());
        }
        Log.d("CalvaRix", "onResume");

        try {
            if(mSettings.isLegend()) {

                if(mSettings.isNowcastSpots() || mSettings.isWeatherStation() || mSettings.isSst() || mSettings.isRadar() || isForecastMode()) {
                    rlLegend.setVisibility(View.VISIBLE);
                    refreshLegend();
                }

            } else {
                rlLegend.setVisibility(View.GONE);

            }
        } catch (Exception e) {}

        // The runnable reposts itself, so it repeats every delay ms until onStop or onDestroyView
        // removes it.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (lastSelectedSpot != null) {
                    autoRefresh();
                }
                handler.postDelayed(this, delay);
            }
        }, delay);

        // Fire GA Map event for the current layer
        if (isAdded() && getActivity() != null && getContext() != null) {
            String checkSatellite = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite");
            String currentMode = getModeString();
            Log.d("GATest", "onResume: currentMode=" + currentMode + " lastReported=" + lastReportedRegionalProduct);
            if (currentMode != null && !currentMode.equals(lastReportedRegionalProduct)) {
                lastReportedRegionalProduct = currentMode;
                Log.d("GATest", "onResume: FIRED Map event for " + currentMode);
                AnalyticsHelper.getInstance().logMapEvent("Map", currentMode, requireContext());
            } else {
                Log.d("GATest", "onResume: SKIPPED (same layer)");
            }
        }
    }

    /**
     * Stores the whole camera, including tilt and bearing, for the next onCreateView.
     */
    @Override
    public void onPause() {
        lastReportedRegionalProduct = null;
        if (mMap != null) {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putFloat("last_lat", (float)cameraPosition.target.latitude)
                    .putFloat("last_lon", (float)cameraPosition.target.longitude)
                    .putFloat("last_zoom", cameraPosition.zoom)
                    .putFloat("last_tilt", cameraPosition.tilt)
                    .putFloat("last_bearing", cameraPosition.bearing).commit();
        }
        super.onPause();
    }


    /**
     * Retries every delay ms until mMap is set, with no limit on attempts.
     */
    private void setupMapDelayed(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    initSettings(mode);
                    setupMap();
                } else {
                    setupMapDelayed(delay);
                }
            }
        }, delay);
    }

    /**
     * Removes each overlay from the map and the list together through the iterator, so the list is
     * not changed under a running loop.
     */
    private void clearOverlays() {
        for (Iterator<TileOverlay> iterator = tileOverlays.iterator(); iterator.hasNext(); ) {
            TileOverlay tileOverlay = iterator.next();
            tileOverlay.remove();
            iterator.remove();
        }
    }

    /**
     * Rebuilds extra tile layers for signed-in users with network: nautical charts when the
     * overlay preference is nautical or the mode or custom settings ask for them, and sea surface
     * tiles when the preference or settings ask for them.
     */
    private void updateMapTiles() {
        clearOverlays();
        if (mMap != null) {
            if(RequestManager.getInstance(getActivity()).isSignedIn()){
                if(Util.isNetworkConnected(getActivity())) {



                    String map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "none");
                    if (!map_overlay.equalsIgnoreCase("nautical")) {
                        if (mode == MODE_NAUTICAL) {
                            tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
                        } else if (mode == MODE_CUSTOM && mSettings != null && mSettings.isNautical()) {
                            tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
                        }
                    } else {
                        tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
                    }

                    if (map_overlay.equalsIgnoreCase("sst")
                            || (mSettings != null && (mSettings.isSst() || mode == MODE_SEA_SURFACE))) {
                        // The sea surface provider is made once, and its listener ties the spinner
                        // to tile loading.
                        if (customTileProviderSst == null) {

                            (customTileProviderSst = new CustomTileProvider(7, currentDateValue) {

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
                            }).setListener(new ILoadTile() {

                                @Override
                                public void onStarted() {
                                    showProgressBar();
                                    mTileOvelayLoaded = false;
                                }

                                @Override
                                public void onFinished() {
                                    if (mSpotOnsiteAnimationLoaded) {
                                        hideProgressBar();
                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                infoProgress.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    mTileOvelayLoaded = true;
                                }
                            });
                        } else {
                            customTileProviderSst.setMode(MODE_SEA_SURFACE);
                        }
                        TileOverlay tileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProviderSst));
                        tileOverlays.add(tileOverlay);
                    }
                }else Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a 256 px URL tile layer without fade-in; unknown names produce no URL and therefore
     * no tiles.
     */
    private TileOverlayOptions getTileOverlay(final String map_overlay, int tileSize) {
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();

        UrlTileProvider urlTileProvider = new UrlTileProvider(tileSize, tileSize) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                String url = null;
                // The chart service takes zoom minus 2, then y, then x.
                if (map_overlay.equalsIgnoreCase("nautical")) {
                    //  https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/1/0/0
                    url = String.format(CalvaRixApplication.getInstance().getString(R.string.nautical_tiles_host) + "/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d", zoom - 2, y, x);
                } else if (map_overlay.equalsIgnoreCase("radar")) {
                    url = String.format(CalvaRixApplication.getInstance().getString(R.string.radar_tiles_host) + "/tiles/precip/%s/%d/%d/%d.png?api_key=%s", x, y, zoom, Utils.getFormattedRadarTimeString(currentDateValue));
                } else if (map_overlay.equalsIgnoreCase("sst")) {
                    // Sea surface tiles use sstDate, which is empty until GetSSTDate finishes.
                    url = String.format(CalvaRixApplication.getInstance().getString(R.string.map_tiles_host) + "/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256", x, y, zoom, sstDate);
                } else if (map_overlay.equalsIgnoreCase("satellite")) {
                    url = String.format(CalvaRixApplication.getInstance().getString(R.string.map_tiles_host) + "/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s", x, y, zoom, Utils.getFormattedRadarTimeString(currentDateValue));
                }

                Log.d("MapTilesUrl", url + "");
                // Returning null tells the map there is no tile at this position.
                if(url == null)
                    return null;
                try {
                    return new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        tileOverlayOptions.tileProvider(urlTileProvider).fadeIn(false);
        return tileOverlayOptions;
    }


 /**
  * Stops downloads and the frame loop, jumps to the newest date, removes the single-frame overlay
  * and, for radar outside satellite mode, fetches fresh radar dates, which add it back.
  */
 private void stopRadarSst() {

        isNotMoved = false;

        if (fileDownloadTask != null) {
            fileDownloadTask.cancel(true);
            fileDownloadTask = null;
        }

         if (downloadFiles != null) {
             downloadFiles.cancel();
         }

        radarHandler.removeMessages(0);

        if (dateValues.size() > 0) {
            currentDateValue = dateValues.get(dateValues.size() - 1);
            Date latestDate = currentDateValue;
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(latestDate));
        }
        playPauseButton.setImageResource(R.drawable.play_arrow_2);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setProgress(24);

         if (customTileOverlay != null) {
             customTileOverlay.remove();
         }

         if(mSettings != null && mSettings.isRadar() && mode != MODE_SATELLITE) {
             refreshRadar();
         }

    }

    /**
     * Linear search in the current spot list; returns null when the spot is no longer in it.
     */
    public Spot getSpotFromListById(int id) {
        for(Spot spot : spotList) {
            if(spot.getSpotId() == id) {
                return spot;
            }
        }
        return null;
    }

    /**
     * Called for both getMapAsync calls. The flow overlay view is created once and inserted as the
     * second child of the wrapper.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (overlayFlowView == null) {
            overlayFlowView = new FlowVizOverlayView(getContext());
            overlayFlowView.setLayout();
            mapWrapperLayout.addView(overlayFlowView,1);
        }

        mMap = googleMap;

        // A null map brings up the Play Services error dialog, and cancelling it closes the
        // activity.
        if (this.mMap == null) {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if(status!=ConnectionResult.SUCCESS){
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), StartActivity.UPDATE_SERVICES_REQUEST);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                               @Override
                                               public void onCancel(DialogInterface dialog) {

                                                   Toast.makeText(getActivity(), "You should install or update Google Play Services to use this app.",Toast.LENGTH_SHORT).show();
                                                   getActivity().finish();
                                               }
                                           }
                );
                dialog.show();
            }

            return;
        }

        updateMapType();

    }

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

        // Runs once the map exists: location layer, UI settings, camera listeners, clustering,
        // click handlers for map, markers, info windows and polygons, then reopens dialogs and
        // loads data.
        if (!isAdded()) {
            return;
        }

        Log.d("", "SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.MultiFlipperMap);");
        SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.MultiFlipperMap);
        if (mapFragment == null) {
            return;
        }

        // Registering again leads to another onMapReady, which only re-applies the map type.
        mapFragment.getMapAsync(this);

        setMapLocation();
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);


        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.setOnCameraIdleListener(cameraIdleListener);
        mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);

        // The cluster manager is rebuilt on each setup, so items from before are dropped.
        clusterManager = new ClusterManager<>(getActivity(), mMap);
        clusterManager.setRenderer(new OnsiteReportsRenderer(getActivity(), mMap, clusterManager));

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // In forecast modes a tap fetches the point forecast, builds a spot-like preview
                // from the entry for the active time step and shows it.
                if (isForecastMode()) {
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
                            ModelData modelData = result.get(1);

                            if (modelData == null || modelData.getModelData() == null || modelData.getModelData().isEmpty()) {
                                return;
                            }
                            ArrayList<ModelDataObject> dataObjectList = modelData.getModelData();

                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            try {
                                Date date = df.parse(activeModelTimeStep);
                                String timeStamp = format.format(date);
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

                                lastSelectedSpot.setName(String.format(Locale.US, "(%.3f,%.3f)", latLng.latitude, latLng.longitude));
                                lastSelectedSpot.setType(-1);
                                lastSelectedSpot.setLatitude(latLng.latitude);
                                lastSelectedSpot.setLongitude(latLng.longitude);
                                lastSelectedSpot.setTimestampByString(data.getModel_run_time_utc());
                                lastSelectedSpot.setWindSpeedAvg(data.getWind_speed());
                                lastSelectedSpot.setWindDirectionDeg(data.getWind_dir());
                                lastSelectedSpot.setWindDirectionTxt(data.getWind_dir_text());
                                lastSelectedSpot.setAirTemp(data.getTemperature());
                                lastSelectedSpot.setWindDesc("");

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
                // This runs right after the request starts, so the old preview closes first and
                // the reply opens the new one.
                setSpotPreviewVisible(false);
            }
        });


        // Cluster markers, which have a snippet, use the cluster info window; forecast markers
        // just show their window; other markers carry a spot id in the title and open the spot
        // preview.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean clusterHandled = true;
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
                    // A title that is not a number is not a spot marker, so returning false lets
                    // the map handle the click itself.
                    spot = getSpotFromListById(Integer.parseInt(marker.getTitle()));
                } catch (NumberFormatException nfe) {
                    return false;
                }

                if (spot == null) {
                    return false;
                }
                lastSelectedSpot = spot;
                lastSelectedMarker = marker;
                // A spot without wind direction text is fetched again, and nowcastLoadingListener
                // fills the preview.
                if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                    RequestManager.getInstance(getActivity()).getSpotByIdAsync(lastSelectedSpot.getSpotId(), nowcastLoadingListener);
                } else {
                    SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, spot);
                    spotAdapter.fillView(markerView);
                    if (lastSelectedSpot != null && lastSelectedMarker != null) {
                        if (lastSelectedMarker.isVisible()) {
                            try {
                                lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The clicked marker gets the highlighted icon.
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
                // Returning true consumes the click, so the map does not center on the marker or
                // show its own window.
                return clusterHandled;
            }
        });

        // Clicks on a station marker's info window open station details with the current mode.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                int cameraId;
                try {
                    cameraId = Integer.parseInt(marker.getTitle());
                } catch (NumberFormatException nfe) {
                    return;
                }
                if (marker.getSnippet() != null) {
                    Intent i = new Intent(getActivity(), StationDetailActivity.class);
                    i.putExtra("_id", cameraId);
                    i.putExtra("station_mode", mode);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getActivity().startActivity(i);
                }
            }
        });

        // Runs on the first location update only: the listener removes itself, and the camera
        // moves to the user unless a search state is already stored.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                mMap.setOnCameraIdleListener(cameraIdleListener);
                mMap.setOnMyLocationChangeListener(null);
                if (isAdded() && TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("search_type_state", null))) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("search_type_state", "ZOOM").commit();
                    moveToMyLocation(location);
                }
            }
        });
        // Advisory polygons carry their alert as tag, set in showAdvisories.
        mMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                NWSAlert advisory = (NWSAlert) polygon.getTag();
                showAdvisoryDetail(advisory);
            }
        });
        // Forecast mode reserves a 30 dp bottom offset, matching prepareMapView; other modes use
        // none.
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

    /**
     * Turns the my-location layer on or off by the map_location preference, where "1" means on,
     * asking for permission first when it is missing. When the platform says a rationale is due,
     * nothing is asked.
     */
    private void setMapLocation() {
        SharedPreferences mapPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String mapLocationPref = mapPrefs.getString("map_location", "1");

        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            //at this stage user denied permission without asking for don't ask again
            return;
        } else if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) {
            boolean prefValue = "1".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_location", "1"));
            if (mMap != null) {
                mMap.setMyLocationEnabled(prefValue);
            }
        } else {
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

    private Spot currentSpotForInfoWindow() {
        if (isForecastMode()) {
            return forecastSpot;
        }
        return lastSelectedSpot;
    }

    /**
     * Calls with the current state return early. Hiding still re-evaluates the upsell button,
     * which stays hidden while checkFeatures has not yet decided (null).
     */
    private void setSpotPreviewVisible(boolean show) {
        // Hiding restores the selected marker's normal icon and re-evaluates the upsell button;
        // showing hides the upsell button.
        Animation animation;
        if (!show) {
            if (markerView.getVisibility() == View.GONE) {
                if (Boolean.TRUE.equals(upsellButtonShouldBeVisible)) {
                    showUpsellButtonWithSlider(sliderWrapperLayout != null && sliderWrapperLayout.getVisibility() == View.VISIBLE);
                }
                return;
            }
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_out);
            markerView.setVisibility(View.GONE);
            if (Boolean.TRUE.equals(upsellButtonShouldBeVisible)) {
                showUpsellButtonWithSlider(sliderWrapperLayout != null && sliderWrapperLayout.getVisibility() == View.VISIBLE);
            }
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

            // The preview and the upsell button share the bottom area, so the button hides while
            // the preview is open.
            upgradeLayout.setVisibility(View.GONE);
        }

        animation.setDuration(400);
    }


    private void addForecastMarker(LatLng latLng) {
        clearMap(false);


        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot_pdd_late))
                .position(latLng)
                .title("ddd");

        markerList.add(mMap.addMarker(markerOptions));
        updateForecastInfo = true;
        markerList.get(markerList.size() - 1).showInfoWindow();
    }

    /**
     * Cluster mode routes info windows through the cluster manager's marker manager, which asks
     * the adapter set on the marker collection; otherwise forecast windows are used.
     */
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

            mMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        } else {
            mMap.setInfoWindowAdapter(forecastInfoWindowAdapter);
        }

    }

    /**
     * Stops the auto update service and the selected-spot refresh chain.
     */
    @Override
    public void onStop() {
        Log.d("UniversalMapFragment", "onStop mode = " + mode);
        Log.d("CalvaRix", "Search activity is stopped");
        getActivity().stopService(autoRefreshIntent);
        handler.removeCallbacksAndMessages(null);

        super.onStop();
    }

    /**
     * Removes markers and clusters. The whole map is cleared except in custom station modes, where
     * only advisories go, and nautical mode, where tile layers stay. clearOverlay also removes
     * tracked tiles and the forecast image; in forecast and live wind modes a missing image then
     * requests a new one.
     */
    private synchronized void clearMap(boolean clearOverlay) {
        if (clusterManager != null) {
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
        if (mode == MODE_CUSTOM && mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots())) {
            //only the advisory polygons are removed here, the ground overlay is kept
            for (Polygon polygon : advisoryPolygons) {
                polygon.remove();
            }
            advisoryPolygons.clear();
        } else if (mode != MODE_NAUTICAL) {
            if (mMap != null) {
                mMap.clear();
                groundOverlay = null;
                // mMap.clear() already removed every overlay, so only the tracking is dropped.
                tileOverlays.clear();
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

        if (groundOverlay == null && (isForecastMode() || mode == MODE_LIVE_WIND)) {
            forceFMRefresh();
        }
    }

    /**
     * Searches the typed text for stations; the reply goes through spotLoadingListener's
     * onInfoLoaded, which moves the camera.
     */
    private void performSearch() {
        if (mSearchView.getText().length() > 0) {
            showProgressBar();
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    infoProgress.setVisibility(View.VISIBLE);
                }

            });
            RequestManager.getInstance(getActivity())
                    .getSpotSetBySearch(mSearchView.getText().toString(), 1, 1, SpotSetRequest.OBSERVATION, spotLoadingListener);
            isSearchDialog = false;
            mSpotOnsiteAnimationLoaded = false;
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    public void refreshAll() {
        refreshLastSearch();
    }

    /**
     * Runs at most once per 20 seconds. Ads are hidden only if the user may toggle them and chose
     * to hide them; any error shows them.
     */
    public void refreshAds() {
        if (getActivity() != null) {
            try {
                // For example, a last refresh at 1000 s and now 1015 s gives 15, not above 20, so
                // nothing happens.
                final boolean refreshAd = Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000L)) > 20;
                if (refreshAd) {
                    Log.d("CalvaRix", "refreshAds");
                    refreshAdTimeStamp = System.currentTimeMillis() / 1000L;
                    boolean parameterType = false;
                    try {
                        parameterType = Boolean.parseBoolean(RequestManager.getInstance(getActivity()).getUser().getCanToggleAds());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Ads may only be hidden by users allowed to toggle them
                    boolean hideAds = parameterType
                            && PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("hide_ads", "0").equalsIgnoreCase("1");
                    if (hideAds) {
                        layout.setVisibility(View.INVISIBLE);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                        requestBanner();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (layout != null) {
                    Log.d("Show Ads", "error getting show_ads parameter");
                    layout.setVisibility(View.VISIBLE);
                    requestBanner();
                    Log.d("Show Ads", "true - 2");
                }
            }
        }
    }

    /**
     * Passes true to loadAdManager when the screen is not in landscape.
     */
    private void requestBanner() {
        try {
            if (isAdded()) {
                if (!Util.isLandscape(getActivity())) {
                    Log.d("CalvaRix", "Landscape");
                    loadAdManager(true);
                } else {
                    Log.d("LoadingCalvaRix", "Portrait");
                    loadAdManager(false);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Replaces the ad bar's content with a new AdView sized for the ads container's width and
     * loads a request.
     */
    private void loadAdManager(Boolean isPortrait) {
        if (isAdded()) {
            AdView adView = new AdView(getActivity());
            adView.setAdSize(Util.getAdSizeForContainerView(mAdsView.getWidth(), getActivity(), false));
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }
            });
            adView.setAdUnitId(getContext().getResources().getString(R.string.map_ad));
            layout.removeAllViews();
            layout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
    }

    private void loadPartnerAds(Boolean isPortrait) {
        mAdsView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
        mAdsView.getSettings().setJavaScriptEnabled(true);
        Integer adsWidth = 320;

        Integer adsHeight = 45;
        int colorInt = ContextCompat.getColor(requireContext(), R.color.ListViewCellBackgroundColor) & 0x00ffffff;
        String hex = String.format("#%06x", colorInt);
        String content = Util.adManagerString(Util.bannerAdPa(requireContext(), true), adsWidth, adsHeight, hex);

        layout.removeAllViews();
        layout.addView(mAdsView);
        mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url), content,
                "text/html", "UTF-8", null);
    }

    /**
     * Cancels everything that could still draw into the map or the legend; each reference is
     * cleared so later checks see nothing pending.
     */
    private void cancelRequests(){
        if(lastRequest != null){
            lastRequest.cancel(true);
            lastRequest = null;
        }
        if (getFMTask != null) {
            getFMTask.cancel(true);
            getFMTask = null;
        }
        if (updateMarkersTask != null) {
            updateMarkersTask.cancel(true);
            updateMarkersTask = null;
        }
        if (updateOnsiteTask != null) {
            updateOnsiteTask.cancel(true);
            updateOnsiteTask = null;
        }
        if (downloadLegend != null){
            downloadLegend.cancel();
            downloadLegend = null;
        }
    }

    /**
     * Central reload for the current mode: cancels pending work, rebuilds tile layers and the
     * legend, then starts the loader for the active layer. Before onMapReady it does nothing.
     */
    public void refreshLastSearch() {
        if (mMap != null) {
            showProgressBar();
            cancelRequests();
            if (isAdded() && getActivity() != null) {
                updateMapTiles();
                setMapTypeText(mode);
                if (mSettings != null && mSettings.isLegend()) {
                    if (mSettings.isNowcastSpots() || mSettings.isWeatherStation() || mSettings.isSst() || mSettings.isRadar() || isForecastMode()) {
                        rlLegend.setVisibility(View.VISIBLE);
                        refreshLegend();
                    }
                } else
                    rlLegend.setVisibility(View.GONE);

                // This local value, read from the preference, shadows the static mode for the rest
                // of the method, so the branches below follow the stored mode.
                int mode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("observation_map_mode", 0);
                // Observation mode always shows stations.
                if (mode == MODE_OBSERVATION && mSettings != null)
                    mSettings.setWeatherStation(true);
                if (mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports()))
                    obtainSpots();
                // Radar and satellite reset the animation and show the newest single frame; radar
                // tiles come back through stopRadarSst and refreshRadar.
                if (mSettings != null && (mSettings.isRadar() || mode == MODE_SATELLITE || (mode == MODE_CUSTOM && mSettings.isSatellite()))) {
                    customAnimationView.pauseAnimation();
                    playPauseButton.setImageResource(R.drawable.play_arrow_2);
                    customAnimationView.setVisibility(View.GONE);
                    setRadarControlsVisible(true);
                    stopRadarSst();
                    customAnimationView.clearAnimationFrameMemory();

                    if (!mSettings.isRadar())
                        setRadarSstTile();
                    hideProgressBar();

                } else if (mode == MODE_FAVORITES) {
                    // Favorites center on the results and load profile names alongside.
                    shouldCenter = true;
                    isCleared = false;
                    if (activeProfileName != null && activeProfileName.length() > 1) {
                        mapModelTextLayout.setVisibility(View.VISIBLE);
                        mapModelText.setText(activeProfileName);
                    }
                    loadProfiles();
                    infoProgress.setVisibility(View.VISIBLE);
                    lastRequest = RequestManager.getInstance(getActivity()).getFavorites(allSpotsListener);
                    mSpotOnsiteAnimationLoaded = false;
                } else if (isForecastMode() && !isAutorefreshing) {
                    forceFMRefresh();
                } else if (mode == MODE_NWS_ALERTS)
                    showAdvisories();
                else if (mode == MODE_SEA_SURFACE) {
                    hideProgressBar();
                } else if (mode == MODE_CUSTOM && mSettings != null && mSettings.isSst())
                    hideProgressBar();
                else if (mode == MODE_CUSTOM && mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots())) {
                    if (mSettings.isNws())
                        showAdvisories();
                    obtainSpots();
                }
                showUpsellButtonWithSlider(sliderWrapperLayout != null && sliderWrapperLayout.getVisibility() == View.VISIBLE);
                isAutorefreshing = false;
            }
        }
    }

    /**
     * Shows the legend only for layers that have one: stations, nowcast, sea surface, radar or the
     * forecast modes.
     */
    public void toggleLegend() {
        if (mSettings != null && mSettings.isLegend()) {
            if (!mSettings.isNowcastSpots() && !mSettings.isWeatherStation() && !mSettings.isSst() && !mSettings.isRadar()
                    && mode != MODE_FORECAST && mode != MODE_WIND_FLOW && mode != MODE_FORECAST_TEMP && mode != MODE_FORECAST_PRESSURE)
                return;
            rlLegend.setVisibility(View.VISIBLE);
            refreshLegend();
        } else {
            rlLegend.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the two button preferences into settings, then shows or hides the zoom buttons and
     * the spacers that keep the settings button clear of them.
     */
    public void toggleZoom() {
        if (mSettings != null) {
            mSettings.setMapButtons(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_map_buttons", true));
            mSettings.setZoomButtons(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_zoom_buttons", true));
        }
        if (mSettings != null && mSettings.isZoomButtons()) {
            if (zoomButtonsWrapper != null)
                zoomButtonsWrapper.setVisibility(View.VISIBLE);
            if (mSettings != null && mSettings.isMapButtons() && zoomBottomMargin != null)
                zoomBottomMargin.setVisibility(View.VISIBLE);
            if (settingsBottomMargin != null) {
                settingsBottomMargin.setVisibility(View.VISIBLE);
            }
        } else {
            if (zoomButtonsWrapper != null)
                zoomButtonsWrapper.setVisibility(View.GONE);
            if (zoomBottomMargin != null)
                zoomBottomMargin.setVisibility(View.GONE);

            if (mSettings != null && mSettings.isMapButtons()) {
                if (settingsBottomMargin != null)
                    settingsBottomMargin.setVisibility(View.VISIBLE);
            } else {
                if (settingsBottomMargin != null)
                    settingsBottomMargin.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hides the mode bar, keeping the zoom and settings spacers consistent with it.
     */
    public void toggleMapButtons() {
        if (mSettings != null && mSettings.isMapButtons()) {
            mapButtonsWrapper.setVisibility(View.VISIBLE);
            if (mSettings != null && mSettings.isZoomButtons())
                zoomBottomMargin.setVisibility(View.VISIBLE);
        } else {
            mapButtonsWrapper.setVisibility(View.GONE);
            zoomBottomMargin.setVisibility(View.GONE);
            if (mSettings == null || !mSettings.isZoomButtons()) {
                settingsBottomMargin.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After a search from elsewhere, either runs the text search or moves the camera to the
     * searched point at the last used zoom, default 8, which reloads through the idle listener.
     * Otherwise loads spots of the given types for the visible bounds.
     */
    private void makeSpotRequest(int spotTypes) {
        if (fromSearch) {
            if (!searchText.equals("")) {
                mSearchView.setText(searchText);
                fromSearch = false;
                performSearch();
            } else {
                float searchZoom = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("map_last_zoom", 8);
                fromSearch = false;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(searchLat, searchLong), searchZoom));
            }
        } else {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    infoProgress.setVisibility(View.VISIBLE);
                }
            });
            MapInfoHolder infoHolder = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());
            isCleared = false;
            lastRequest = RequestManager.getInstance(getActivity())
                    .getSpotSetByZoomLevel(spotTypes, String.valueOf(infoHolder.bottom), String.valueOf(infoHolder.left),
                            String.valueOf(infoHolder.top), String.valueOf(infoHolder.right), String.valueOf(infoHolder.zoom), allSpotsListener);
            mSpotOnsiteAnimationLoaded = false;
        }
    }

    /**
     * Spot types are BOTH for stations plus nowcast spots, NOWCAST for nowcast only and
     * OBSERVATION for stations only. Nothing is requested if neither is on.
     */
    private void obtainSpots() {
        if (mSettings.isWeatherStation() && mSettings.isNowcastSpots()) {
            makeSpotRequest(SpotSetRequest.BOTH);
        } else if (mSettings.isNowcastSpots()) {
            makeSpotRequest(SpotSetRequest.NOWCAST);
        } else if (mSettings.isWeatherStation()) {
            makeSpotRequest(SpotSetRequest.OBSERVATION);
        }
        // Onsite reports need the image manager for their icons; without it only shouldLoadData is
        // set and onActivityCreated reloads later.
        if (mSettings.isOnsiteReports()) {
            shouldLoadData = true;
            if (imageManagerInitializated) {
                isCleared = false;
                MapInfoHolder infoHolder = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());
                lastRequest = RequestManager.getInstance(getActivity())
                        .getOnsiteReports(String.valueOf(infoHolder.bottom), String.valueOf(infoHolder.left),
                                String.valueOf(infoHolder.top), String.valueOf(infoHolder.right), String.valueOf(infoHolder.zoom), imageManager, allSpotsListener);
                mSpotOnsiteAnimationLoaded = false;
            }
        }
    }

    public static int getMode() {
        return mode;
    }
    /**
     * Called with the forecast image URL after GetForecastMapTask has started loading it.
     */
    public interface OnTaskCompleted {
        public void onTaskCompleted(String result);
    }

    /**
     * Stores the new mode, switches settings to that mode's layers, stores both, then clears the
     * map and reloads. Without a view only the static mode changes.
     */
    public void setMode(int m) {
        UniversalMapFragment.mode = m;
        if(getView() == null) {
            return;
        }
        if (overlayFlowView != null) {
            overlayFlowView.clear();
        }
        if (mSettings == null) {
            initSettings(m);
        }
        else{
            // Each branch turns on the layers of one mode and turns off the rest; for example live
            // wind (13) turns on stations and points of interest.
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
            // Settings are stored as JSON under map_settings, which initSettings reads back before
            // any other source.
            Gson gson = new Gson();
            String settingsString = gson.toJson(mSettings);
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_settings", settingsString).commit();
        }
        // observation_map_mode is read back by onCreateView, instance() and refreshLastSearch.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("observation_map_mode", m).commit();
        cancelRequests();
        // clearMap(true) also removes tile layers and the forecast image, so the next reload
        // starts from an empty map.
        clearMap(true);
        prepareActionBar();
        changeButtonColorOnTap(m);
        setMapTypeText(m);
        prepareMapView();
        // The selection belonged to the old mode's markers.
        lastSelectedMarker = null;
        lastSelectedSpot = null;
        setSpotPreviewVisible(false);
        refreshLastSearch();

        // GA dedup: only send a Map event when the regional product actually changed.
        if (isAdded() && getContext() != null) {
            String currentRegionalProduct = getModeString();
            Log.d("GATest", "setMode: currentMode=" + currentRegionalProduct + " lastReported=" + lastReportedRegionalProduct);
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
        // Observation (0) and unknown values show the wind map title.
        if(mapTypeText == null) return;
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

    /**
     * Lets a host suppress the next idle reload, for example before moving the camera itself.
     */
    public void setShouldUpdateOnScroll(boolean bool) {
        updateOnScroll = bool;
    }

    /**
     * Makes the next marker update fit the camera to the results.
     */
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
        String firstRunStartUtc  = list_of_models_runs.get(0).getStartTimeUtc();
        // The steps span from the first run's start to the last run's end.
        String lastRunEndUtc  = list_of_models_runs.get(list_of_models_runs.size()-1).getEndTimeUtc();
        Log.d("forecast map activity", firstRunStartUtc + "|" + lastRunEndUtc);
        int this_time_step;
        // A model id of -1 uses a 3 hour step; any other uses the first run's step.
        if (modelTimeStep.equalsIgnoreCase("-1")) {
            this_time_step = 3;
        } else {
            this_time_step = list_of_models_runs.get(0).getTimeStep();
        }

        //Start a calendar object
        Calendar cal;

        //Set the time format w/local timezone
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ");
        // Step values are written in the model's local zone with its offset, the form the info
        // window and forecast requests parse.
        df.setTimeZone(TimeZone.getTimeZone(modelTimeZone));

        //Set the time format for the tooltip
        SimpleDateFormat df_label = new SimpleDateFormat("EEE d MMM h a z");
        df_label.setTimeZone(TimeZone.getTimeZone(modelTimeZone));

        //Set the time format for the meta label
        SimpleDateFormat df_meta = new SimpleDateFormat("ddMMyyyy");
        df_meta.setTimeZone(TimeZone.getTimeZone(modelTimeZone));

        // Run start and end times are parsed as strings with numeric offsets.
        SimpleDateFormat df_utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        Date start_date = null;
        Date end_date = null;
        try {
            start_date = df_utc.parse(firstRunStartUtc);
            end_date = df_utc.parse(lastRunEndUtc);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int iterations = 0;
        if (start_date != null && end_date != null) {
            // Steps cover whole hours from first start to last end; 48 hours at 3 hours gives 16,
            // minus 1 is 15, and the loop makes 16 steps, 0 to 15.
            iterations = (hoursBetween(start_date,end_date) / this_time_step) - 1;
        }
        String timeStepLabel;
        String timeStepValue;
        String timeMetaLabel;
        validModelTimeSteps.clear();
        validModelTimeStepLabels.clear();
        validModelMetaLabels.clear();
        int mod_start_index = 0;
        int additive = 0;
        df.setTimeZone(TimeZone.getTimeZone(modelTimeZone));
        if(start_date!=null && end_date!=null) {
            for (int i = 0; i <= iterations; i++) {
                cal = Calendar.getInstance();
                cal.setTime(start_date);
                cal.add(Calendar.HOUR, i * this_time_step);
                // The label shows local time and the offset from the first step, so step 4 at 3
                // hours reads "(+12 hrs)"; setTimeModel splits on "(" to fill both label lines.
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
                        int runHours = hoursBetween(this_model_start, this_model_end);

                        // A run covers the step while the index is within the previous run's step
                        // count plus this run's; additive then holds this run's count.
                        if (mod_start_index <= (additive + (runHours / this_time_step))) {
                            timeMetaLabel = selectedModelName + " " + ((this_model_run.getModelRunName()).toUpperCase()) + df_meta.format(cal.getTime());
                            validModelMetaLabels.add(timeMetaLabel);
                            additive = runHours / this_time_step;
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

    /**
     * On the UI thread and under the fragment lock, replaces the forecast ground overlay with
     * mGroundOverlayBitmap stretched over the visible bounds. Opacity comes from
     * forecast_map_overlay_opacity as a percent, so 30 gives transparency 0.3.
     */
    private void setForecastImage() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isAdded()) return;
                synchronized (UniversalMapFragment.this) {
                    if (groundOverlay != null) {
                        groundOverlay.remove();
                        groundOverlay = null;
                    }

                    float transparency;

                    try {
                        transparency = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forecast_map_overlay_opacity", 0) / 100f;
                    } catch (Exception e) {
                        transparency = 0f;
                    }

                    // Chart tiles are added first if needed; the image sits above them at z-index
                    // 1 against their 0.
                    setExtMapLayers();

                    if (hasValidBitmap(mGroundOverlayBitmap)){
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
     * Requests a forecast image for the current view. Width and height are sent in dp; for example
     * 1080 px at density 3 gives 360. Flow and live wind request images without arrows and then
     * the area forecast for the particle overlay.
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
            // A running task is not replaced, so a request made while one runs is dropped.
            if(getFMTask == null || getFMTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (mode == MODE_WIND_FLOW || mode == MODE_LIVE_WIND) {
                    // Flow map and live wind also load the area forecast once the map task is done
                    OnTaskCompleted listener = new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(String flowUrl) {
                            GetAreaForecastTask getAreaForecastTask = new GetAreaForecastTask();
                            String[] p = {tmpLatitude, tmpLongitude, tmpZoom, tmpWidth, tmpHeight};
                            getAreaForecastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
                        }
                    };
                    getFMTask = new GetForecastMapTask(true, listener);

                    String mTop = String.valueOf(info.top);
                    String mLeft = String.valueOf(info.left);
                    String mBottom = String.valueOf(info.bottom);
                    String mRight = String.valueOf(info.right);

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

    /**
     * Adds the chart layer when forecast_map_nautical_charts is "1" or the mode or custom settings
     * ask for it, and only while no tracked overlay exists.
     */
    public void setExtMapLayers() {

        if (!tileOverlays.isEmpty()) {
            return;
        }

        boolean isNautical = false;

        int nauticalChartToggleSetting = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("forecast_map_nautical_charts", "0"));

        if (mode == MODE_NAUTICAL) {
            isNautical = true;
        } else if (mode == MODE_CUSTOM) {
            if (mSettings != null) {
                if (mSettings.isNautical()) {
                    isNautical = true;
                }
            }
        }

        if (nauticalChartToggleSetting == 1 || isNautical) {

            String noaaMapChartUrls = CalvaRixApplication.getInstance().getString(R.string.nautical_tiles_host) + "/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/{z}/{y}/{x}";

            // Tiles are requested at 256×256 pixels from a {z}/{y}/{x} URL template.
            XYZUrlTileProvider provider = new XYZUrlTileProvider(256, 256, noaaMapChartUrls);

            if (mMap != null) {

                TileOverlayOptions options = new TileOverlayOptions()
                        .tileProvider(provider)
                        .zIndex(0);

                TileOverlay tileOverlay = mMap.addTileOverlay(options);
                tileOverlays.add(tileOverlay);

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
        // Needs the view, because it shows and hides the slider, legend and model layouts.
        if (getView() == null) return;

        //setting map type
        updateMapType();

        // Radar controls stay only for radar and satellite.
        if (mSettings != null) {
            if (!mSettings.isRadar()) {
                if (mode != MODE_SATELLITE) {
                    setRadarControlsVisible(false);
                }
            }
        }

        //refresh ads if needed if on map mode//
        if (mSettings != null && mSettings.isRadar()) {
            refreshAds();
        } else if ((mSettings != null && mSettings.isSst()) || mode == MODE_SATELLITE
                || (mode == MODE_CUSTOM && !mSettings.isSatellite())) {
            refreshAds();
        } else {
            if (customAnimationView != null) {
                customAnimationView.setVisibility(View.GONE);
            }
        }

        //forecast model layout if needed//
        if (!isForecastMode() || (sliderWrapperLayout == null)) {
            // Favorites keep the model label to show the profile name.
            if (mode != MODE_FAVORITES) {
                mapModelTextLayout.setVisibility(View.GONE);
            }

            radarTopLayout.setVisibility(View.GONE);
            // Forecast images belong only to forecast modes, so one left from before is removed.
            if (groundOverlay != null) {
                groundOverlay.remove();
                groundOverlay = null;
            }

            if (mapWrapperLayout != null) {
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(0.0f, getActivity()));
            }
        } else {
            // Forecast mode shows the slider with step buttons instead of play and pause.
            radarTopLayout.setVisibility(View.VISIBLE);
            sliderWrapperLayout.setVisibility(View.VISIBLE);
            blockerView.setVisibility(View.VISIBLE);
            sliderWrapperLayout.setFocusable(true);

            forecastDateSublabel.setVisibility(View.VISIBLE);

            radarBottomLayout.setVisibility(View.VISIBLE);

            playPauseButton.setVisibility(View.GONE);
            stepAheadButton.setVisibility(View.VISIBLE);
            stepBackButton.setVisibility(View.VISIBLE);

            if (mapWrapperLayout != null) {
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(30.0f, getActivity()));
            }
        }

        if (mode == MODE_FAVORITES) {
            updateTitle();
        }

        if (isForecastMode()) {
            setExtMapLayers();
        } else if (mode == MODE_NAUTICAL) {
            setExtMapLayers();
        } else if (mode == MODE_CUSTOM) {
            if (mSettings != null) {
                if (mSettings.isNautical()) {
                    setExtMapLayers();
                }
            }
        }

        // The location layer is turned on only once fine or coarse permission exists.
        if (mMap != null) {
            if (!locationPermissionChecked)
                setMapLocation();
            else {
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    setMapLocation();
                    return;
                }
                mMap.setMyLocationEnabled("1".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_location", "1")));
            }

            // A pending onsite report request from the settings screen starts now that the map is
            // ready.
            if (skipMap) {
                showOnsiteReportDialog();
            }
        }
    }

    /**
     * Preference names are compared with localized strings; high contrast styles are raw JSON
     * styles on the normal map, and the system variant follows the night mode setting.
     */
    public void updateMapType() {
        if (mMap != null && getActivity() != null) {
            String mapType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "High Contrast System");

            if (mapType.equalsIgnoreCase(getString(R.string.Satellite))) {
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
                // When night mode is undefined neither case matches and the previous style stays.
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

        // 1337 with result code 1 carries a spot id for searchNearby.
        if (requestCode == 1337 && resultCode == 1) {
            searchNearby(returnedIntent);
        } else if (requestCode == ADD_REPORT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (returnedIntent != null) {
                    final double lat = returnedIntent.getDoubleExtra("onsite_report_lat_key", 0);
                    final double lon = returnedIntent.getDoubleExtra("onsite_report_lon_key", 0);

                    Handler handler = new Handler();
                    // Moves to the new report at zoom 8 after one second; outside onsite mode the
                    // fragment is then replaced by one in onsite mode.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(
                                            lat, lon),
                                    8.0f));
                        }
                    }, 1000);

                    if (mode != MODE_ONSITE_REPORTS) {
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
                        // Settings are compared with equals, so only a real change reloads
                        // anything.
                        MapSettingsControl oldSettings = mSettings;

                        this.mSettings = ((MapSettingsControl) returnedIntent.getSerializableExtra("settings_class"));

                        // only act when the settings have changed
                        if (!mSettings.equals(oldSettings)) {

                            sSettingsChanged = true;

                            // The settings screen asked to open the full settings fragment instead
                            // of applying.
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
                                    // The forecast model is picked again when there was none, in
                                    // live wind, or when the chosen id changed.
                                    if ((oldSettings.getLastForecastId() == null) || mode == MODE_LIVE_WIND ||
                                            ((mSettings.getLastForecastId() != null) && (!oldSettings.getLastForecastId().equals(this.mSettings.getLastForecastId())))) {
                                        try {
                                            // A missing or unknown id falls back to the first
                                            // model, and a lookup failure to -1.
                                            if ((mSettings.getLastForecastId() == null) || !mSettings.getForecastIds().contains(mSettings.getLastForecastId())) {
                                                selectedModelId = modelIds.get(0);
                                                selectedModelName = "Quicklook";

                                                if (mMap != null) {
                                                    String locStr = mMap.getCameraPosition().target.latitude + "," + mMap.getCameraPosition().target.longitude + "," + mMap.getCameraPosition().zoom;
                                                    AnalyticsHelper.getInstance().logForecastEvent("Forecast_Change", "Blend", selectedModelId, forecastInitiatorForMode(), locStr, getContext());
                                                }

                                            } else {
                                                int idPos = mSettings.getForecastIds().indexOf(mSettings.getLastForecastId());
                                                selectedModelId = modelIds.get(idPos);
                                                selectedModelName = modelNames.get(idPos);

                                                if (mMap != null) {
                                                    String locStr = mMap.getCameraPosition().target.latitude + "," + mMap.getCameraPosition().target.longitude + "," + mMap.getCameraPosition().zoom;
                                                    AnalyticsHelper.getInstance().logForecastEvent("Forecast_Change", selectedModelName, selectedModelId, forecastInitiatorForMode(), locStr, getContext());
                                                }
                                            }
                                        } catch (Exception ex) {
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

                                PreferenceManager.getDefaultSharedPreferences(getActivity())
                                        .edit()
                                        .putBoolean("show_top_legend", this.mSettings.isLegend())
                                        .commit();

                                PreferenceManager.getDefaultSharedPreferences(getActivity())
                                        .edit()
                                        .putInt("forecast_map_overlay_opacity", this.mSettings.getOpacity())
                                        .commit();

                                // The fragment is replaced with a fresh one in the same mode so
                                // the new settings apply from scratch.
                                fragmentLoader.replaceFragment(UniversalMapFragment.instance(mode));
                            }
                        }
                    }
                }
            }
        } else if (requestCode == VIEW_SPOT_REQUEST) {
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

    /**
     * Starts the onsite report screen at the my-location position or the last provider location;
     * -1000,-1000 signals no location.
     */
    private void showOnsiteReportDialog() {
        if (mMap == null) {
            return;
        }
        mLocation = null;
        if (mMap.isMyLocationEnabled()) {
            mLocation = mMap.getMyLocation();
        }
        if (mLocation != null) {
            double latitude = mLocation.getLatitude(),
                    longitude = mLocation.getLongitude();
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

    /**
     * Reads a spot id from the intent, resets it so it is handled once, then loads spots around
     * that spot and centers on them. An id of 0 means nothing to do.
     */
    public boolean searchNearby(Intent searchIntent) {
        if (searchIntent == null) return false;

        int spotId = searchIntent.getIntExtra("_id", 0);

        if (spotId == 0) return false;

        // The activity's intent is replaced with this reset copy.
        searchIntent.putExtra("_id", 0);

        getActivity().setIntent(searchIntent);
        Spot spot = RequestManager.getInstance(getActivity()).getSpotById(spotId);

        Location location = new Location(LocationManager.GPS_PROVIDER);

        location.setLatitude(spot.getLatitude());
        location.setLongitude(spot.getLongitude());

        shouldCenter = true;
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, mode == MODE_NOWCAST ? SpotSetRequest.NOWCAST : SpotSetRequest.OBSERVATION, spotLoadingListener);
        mSpotOnsiteAnimationLoaded = false;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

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
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, mode == MODE_NOWCAST ? SpotSetRequest.NOWCAST : SpotSetRequest.OBSERVATION, spotLoadingListener);
        showProgressBar();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                infoProgress.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Stops requests, dialogs, downloads and both handlers so nothing touches the views after they
     * are gone.
     */
    @Override
    public void onDestroyView() {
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
        radarHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Bounds come from the visible region. In landscape below zoom 2.12 top and bottom are ordered
     * and left and right swapped, and the camera zoom is used as is; otherwise zoom is camera zoom
     * plus 1, so 7.5 gives 8.5.
     */
    private MapInfoHolder getInfoHolder(Projection projection, CameraPosition cameraPosition) {
        MapInfoHolder m = new MapInfoHolder();

        double extendedLeft = projection.getVisibleRegion().latLngBounds.southwest.longitude;
        double extendedTop = projection.getVisibleRegion().latLngBounds.northeast.latitude;
        double extendedRight = projection.getVisibleRegion().latLngBounds.northeast.longitude;
        double extendedBottom = projection.getVisibleRegion().latLngBounds.southwest.latitude;

        // At that zoom in landscape the region can span the whole world, which is why the ends are
        // reordered.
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
            customTileProvider.setMode(MODE_RADAR);
            tileOverlays.remove(customTileOverlay);
        }

        if (customTileOverlay != null) {
            customTileOverlay.remove();
        }

        customTileOverlay = mMap.addTileOverlay(
                new TileOverlayOptions().tileProvider(customTileProvider));

        tileOverlays.add(customTileOverlay);
    }


    /**
     * Rebuilds the animation for a camera: for radar, one transparent overlay per frame date and a
     * loop that first preloads all frames and then shows them in turn; for satellite, frame URLs
     * go to a DownloadFiles thread.
     */
    private void onMapMoved(CameraPosition camera) {
        customAnimationView.setVisibility(View.GONE);
        Log.d("AnimatedRadar", "touchEventTriggeredMapMovement");
        double longitude = camera.target.longitude;
        double latitude = camera.target.latitude;
        double zoom = camera.zoom;
        Log.d("AnimatedRadar", "Requested Zoom: " + zoom);
        String[] urlArray = new String[0];
        if (radarOverlayArray != null && radarOverlayArray.length > 0) {
            for (int i = 0; i < radarOverlayArray.length; i++) {
                if (radarOverlayArray[i] != null) radarOverlayArray[i].remove();
            }
        }
        // The array is sized from dateValues so frame indexes line up.
        radarOverlayArray = new TileOverlay[dateValues.size()];

        if (customTileOverlay != null) {
            customTileOverlay.setTransparency(0);
        }

        if (!mSettings.isRadar()) {
            setRadarSstTile();
        }
        setRadarControlsVisible(true);
        mSeekBar.setSecondaryProgress(24);
        mSeekBar.setProgress(24);

        View mapView = mapFragment.getView();
        float density = getResources().getDisplayMetrics().density;

        if (mapView != null) {
            if (mSettings.isRadar()) {
                for (int i = 0; i < dateValues.size(); i++) {
                    currentDateValue = dateValues.get(i);

                    // Each frame's tiles are fetched later, so getDate returns the date passed to the
                    // constructor, not the static currentDateValue that the loop keeps changing.
                    CustomTileProvider tileProvider = new CustomTileProvider(5, dateValues.get(i)) {
                        @Override
                        public Date getDate() {
                            return super.getDate();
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

                // One-element arrays let the Runnable change its own frame delay, frame index and
                // the flag set after the first full pass.
                final int[] delay = {150};
                final int[] counter = {0};
                final int[] shouldBeVisible = {0};
                // Cycles through the radar frames; the first pass only preloads them
                radarHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // After preloading, the current frame turns opaque, the single-frame
                        // overlay transparent and the previous frame, wrapping to the last,
                        // transparent again.
                        if (shouldBeVisible[0] == 1) {
                            if (radarOverlayArray != null && customTileOverlay != null && dateValues.size() > 0) {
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

                        counter[0]++;
                        if (shouldBeVisible[0] == 1) {
                            mSeekBar.setSecondaryProgress(counter[0]);
                            mSeekBar.setProgress(counter[0]);
                        }

                        // After the last frame counting restarts at 0, frames become visible and
                        // the pace slows from 150 to 250 ms.
                        if (counter[0] == dateValues.size()) {
                            counter[0] = 0;
                            shouldBeVisible[0] = 1;
                            delay[0] = 250;
                        }

                        radarHandler.postDelayed(this, delay[0]);
                    }
                }, 250);
            } else {
                urlArray = Utils.getSatelliteUrlArray(latitude, longitude, zoom, mapView.getHeight(), mapView.getWidth());
            }
        }

        if (!mSettings.isRadar()) {
            isLoading = true;
            showProgressBar();
            mDateTextView.setText(R.string.Loading);

            if (downloadFiles != null && downloadFiles.running) {
                // The running download is cancelled, and the new one waits on its own thread until
                // the old one has ended. An interrupt is only logged, and the new download starts
                // anyway.
                final DownloadFiles previous = downloadFiles;
                previous.cancel();
                isLoading = true;
                downloadFiles = new DownloadFiles(urlArray) {
                    @Override
                    public void run() {
                        try {
                            previous.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        super.run();
                    }
                };
                downloadFiles.start();
            } else {
                downloadFiles = new DownloadFiles(urlArray);
                downloadFiles.start();
            }

        }
    }

    /**
     * Shows the slider in radar layout, with play button and without step buttons or sublabel, or
     * hides all of it.
     */
    private void setRadarControlsVisible(boolean isVisible) {
        if (sliderWrapperLayout == null) {
            return;
        }
        if (isVisible) {
            sliderWrapperLayout.setVisibility(View.VISIBLE);
            sliderWrapperLayout.setFocusable(true);
            blockerView.setVisibility(View.VISIBLE);
            radarBottomLayout.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.VISIBLE);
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

    /**
     * Clusters with the current algorithm, then installs a caching distance-based algorithm, which
     * takes effect at the next cluster call.
     */
    private void reclusterOnsiteReports() {
        clusterManager.cluster();
        clusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<OnsiteReportGet>()));
    }

    /**
     * Builds default settings for the current mode from preferences: one layer per mode, nautical
     * from the overlay preference, and the legend on for layers that have one unless
     * show_top_legend is off.
     */
    private MapSettingsControl getNewSettings() {
        int overlayOpacity = 0;
        if (this.isAdded() && getActivity() != null) {
            try {
                overlayOpacity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forecast_map_overlay_opacity", 0);
            } catch (Exception e) {
                overlayOpacity = 0;
            }
        }

        // Also resets forecast_map_parameter to 0, the wind legend.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("forecast_map_parameter", 0).commit();
        MapSettingsControl mapSettingsControl =
                new MapSettingsControl(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite"),
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("onsite_reports_duration", 0),
                        0, overlayOpacity, modelNames);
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

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_top_legend", true)) {
            if (mapSettingsControl.isNowcastSpots()
                    || mapSettingsControl.isWeatherStation()
                    || mapSettingsControl.isSst() || mapSettingsControl.isRadar() || mode == MODE_FORECAST
                    || mode == MODE_WIND_FLOW || mode == MODE_FORECAST_TEMP || mode == MODE_FORECAST_PRESSURE) {
                mapSettingsControl.setLegend(true);
            }
        }

        return mapSettingsControl;

    }

    /**
     * Stored JSON settings always win; otherwise settings are rebuilt when missing, on a mode
     * change or when forced, from a pending saved map if there is one.
     */
    private void initSettings(int previousMode) {
        if (PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_settings", null) != null) {
            Gson gson = new Gson();
            mSettings = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_settings", null), MapSettingsControl.class);
        } else if (mSettings == null || sPreviousMode != previousMode || sLoadNewSettings) {
            sPreviousMode = previousMode;
            sLoadNewSettings = false;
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

    /**
     * Uses the box around all four corners of the visible region, so a tilted view counts the
     * whole enclosing box.
     */
    public boolean isVisibleArea(Marker marker) {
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

    /**
     * Builds the options JSON (camera, base map, fx or obs mode, overlays) and saves it as a Map
     * container for the active profile; visible markers add their spot's type under loc and data.
     */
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
                // Duration index 0, 1 and 2 become 4320, 2880 and 1440 minutes.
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

        // Only signed-in users save; on success the per-profile count used to prefill the next
        // name goes up by one.
        if (RequestManager.getInstance(getActivity()).isSignedIn()) {
            com.braravio.library.request.RequestManager.getInstance().saveActiveMapContainer(getActivity(), WFConfig.apiKey,
                    RequestManager.getInstance(getActivity()).getUser().getToken(), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            boolean success = (Boolean) msg.obj;
                            if (success) {
                                Toast.makeText(getActivity(), R.string.FavoriteAddedConfirm, Toast.LENGTH_SHORT).show();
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


    /**
     * Decodes the downloaded legend file, caches it under its path and shows it as the only legend
     * page.
     */
    private void cacheBitmapAndRefreshLegend(String localWeatherMapUrl) {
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

    /**
     * Tabs are shown only when there is more than one page.
     */
    private void refreshLegend() {
        legendPages.clear();
        legendPages.addAll(getLegendPages());
        if (legendPages.size() == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
        legendAdapter.notifyDataSetChanged();
    }


    /**
     * Forecast modes show one image legend. Otherwise stations give three item pages, plus an
     * image in live wind, and nowcast alone one item; radar and sea surface each add an image
     * after storing the parameter that picks it.
     */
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

                if (mode == MODE_LIVE_WIND) {
                    result.add(new BitmapLegendPage(getForecastLegendBitmap()));
                }
            } else if (mSettings.isNowcastSpots()) {
                result.add(new SingleItemLegendPage(new LegendItem(R.string.NowcastSpots, R.drawable.blue_arrow_nowcast, true, true)));
            }

            if (mSettings.isRadar()) {
                // The stored parameter selects the legend type in getForecastLegendBitmap: 4 for
                // radar, 3 for sea surface.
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

    /**
     * Looks for the legend in memory cache, then on disk under a path built from type, orientation
     * and units; radar uses a bundled image, and other types start a download whose completion
     * refreshes the legend. Returns null while downloading.
     */
    private Bitmap getForecastLegendBitmap(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        int forecastMapParameter = sharedPrefs.getInt("forecast_map_parameter", 0);
        String mWindUnits = sharedPrefs.getString("wind_speed_unit", "mph");
        String mTempUnits = sharedPrefs.getString("temperature_unit", "F");
        String legendType = "wind";
        String orientation = "portrait";

        // Parameter 0 to 4 gives wind, air-temp, pressure, sst and radar-reflect.
        switch (forecastMapParameter) {
            case 0:
                legendType = "wind";
                break;
            case 1:
                legendType = "air-temp";
                break;
            case 2:
                legendType = "pressure";
                break;
            case 3:
                legendType = "sst";
                break;
            case 4:
                legendType = "radar-reflect";
                break;
            default:
                legendType = "";
        }

        //the current map mode overrides the stored forecast parameter
        if (mode == MODE_FORECAST || mode == MODE_WIND_FLOW || (mode == MODE_CUSTOM && mSettings != null && mSettings.isWindforecast())) {
            legendType = "wind";
        }
        else if (mode == MODE_FORECAST_PRESSURE || (mode == MODE_CUSTOM && mSettings != null && mSettings.isPressureforecast())) {
            legendType = "pressure";
        }
        else if (mode == MODE_FORECAST_TEMP || (mode == MODE_CUSTOM && mSettings != null && mSettings.isTempforecast())) {
            legendType = "air-temp";
        }

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            orientation = "landscape";
        }

        //check if it exists in cache
        String key = CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/legend/" + legendType + "/" + orientation + "/" + mWindUnits.toLowerCase() + "/" + mTempUnits.toLowerCase() + ".png";
        Bitmap cachedImage = imageManagerInitializated ? imageManager.getBitmapFromCache(key) : null;
        if (cachedImage != null) {
            return cachedImage;
        }
        else{
            //check if it exists as a file on disk
            Drawable cacheDrawable = new BitmapDrawable(getResources(), key);
            Bitmap tile = ((BitmapDrawable)cacheDrawable).getBitmap();
            if (tile != null) {
                return tile;
            }
            else {
                float scale = getResources().getDisplayMetrics().density;
                int legendFontSize = 16;
                // Font size 20 on screens denser than 1.5, otherwise 16.
                if (scale > 1.5) {
                    legendFontSize = 20;
                }
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // Legend width is the screen width minus 20 px, height 50 px.
                    int legendWidth = displayMetrics.widthPixels - 20;
                    int legendHeight = 50;
                    String legendUrl = String.format(Locale.US, CalvaRixApplication.getInstance().getString(R.string.wx_api_host) + "/wxengine/rest/map/getLegend?legend=%s&width=%d&height=%d&units_wind=%s&color_bg=transparent&color_font=ffffff&font_size=%d&image_format=png&wf_token=%s", legendType, legendWidth, legendHeight, mWindUnits, legendFontSize, RequestManager.getInstance(getActivity()).getUser().getToken());

                    if (legendType.equals(getString(R.string.radar_reflect))){
                        BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.radar_mixed_320x2, null);
                        return drawable.getBitmap();
                    }

                    else {
                        //download the legend asset
                        new DownloadLegend(getActivity(), legendType, orientation, legendUrl, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                Boolean forecastLegendDownloadSuccess = msg.getData().getBoolean("message");
                                if (isAdded() && forecastLegendDownloadSuccess) {
                                    cacheBitmapAndRefreshLegend(key);
                                }
                            }
                        }).start();
                    }
                }
                catch (Exception e){
                    Log.e("UniversalMapFragment", "Something went null when loading the legend");
                }
            }
        }
        return null;
    }

    /**
     * Reads the features JSON stored after login. Feature "41" not granted at the user's member
     * level shows one upsell text, feature "11" another. The JSON may not exist yet, so it retries
     * every second until it does.
     */
    private void checkFeatures(){
        ArrayList<Features> featuresArrayList;
        Gson gson = new Gson();
        if (getActivity() != null) {
            String json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("featuresArrayList", null);
            if (json != null) {
                featuresArrayList = gson.fromJson(json, new TypeToken<ArrayList<Features>>() {
                }.getType());
                if (featuresArrayList == null || featuresArrayList.isEmpty()){
                    //we have a null or empty features list
                    showUpsellButton(getResources().getString(R.string.GetPlusProStations));
                    upsellButtonShouldBeVisible = false;
                }
                else {
                    Boolean showProUpsell = false;
                    upsellButtonShouldBeVisible = false;
                    Features feature;
                    User user = RequestManager.getInstance(getActivity()).getUser();
                    ArrayList<String> betaUsers = new ArrayList<>();
                    for (int i = 0; i < featuresArrayList.size(); i++) {
                        feature = featuresArrayList.get(i);
                        if (feature.getId().equals("41") && feature.getMemberLevels() != null && !feature.getMemberLevels().isEmpty() && user.getMemberLevel() != null  && !feature.getMemberLevels().contains(user.getMemberLevel())) {
                            showUpsellButton(getResources().getString(R.string.GetPlusProStations));
                            showProUpsell = false;
                            upsellButtonShouldBeVisible = false;
                            break;
                        }
                        else if (feature.getId().equals("11") && feature.getMemberLevels() != null && user.getMemberLevel() != null && !feature.getMemberLevels().isEmpty() && !feature.getMemberLevels().contains(user.getMemberLevel())){
                            showProUpsell = true;
                        }
                    }
                    if (showProUpsell){
                        showUpsellButton(getResources().getString(R.string.GetProStations));
                        upsellButtonShouldBeVisible = false;
                    }
                    if (!upsellButtonShouldBeVisible && upgradeLayout != null) {
                        upgradeLayout.setVisibility(View.GONE);
                    }
                }
            }
            else {
                //wait a second and try again
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkFeatures();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Sets the text and opens the subscription screen on tap; its position follows the slider's
     * visibility.
     */
    private void showUpsellButton(String buttonText){
        if (sliderWrapperLayout != null && sliderWrapperLayout.getVisibility() == View.VISIBLE) {
            showUpsellButtonWithSlider(true);
        } else {
            showUpsellButtonWithSlider(false);
        }
        upgradeButtonText.setText(buttonText);
        upgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open the subscription screen
                Intent i = new Intent(requireActivity(), SignUpActivityIAP.class);
                requireActivity().startActivity(i);
            }
        });
    }

    /**
     * In the background, loads the model list, recalculates time steps for the selected model and
     * builds the image URL; on the UI thread it sets the time labels and has imageManager download
     * the image, which setForecastImage then places.
     */
    private class GetForecastMapTask extends AsyncTask<String, Void, String> {
        private final OnTaskCompleted listener;
        private boolean hideArrows;

        /**
         * hideArrows drops wind arrows from the image; listener, when set, runs after the image
         * load starts.
         */
        public GetForecastMapTask(boolean hideArrows, OnTaskCompleted listener){
            this.listener = listener;
            this.hideArrows = hideArrows;
        }

        @Override
        protected String doInBackground(String... args) {
            //if the fragment isn't attached to a context yet, bail out
            if (!isAdded()){
                return null;
            }
            if (!isCancelled()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.VISIBLE);
                    }
                });
                // Callers must pass nine strings in this exact order: lat, lon, zoom, width,
                // height, then the map's top, left, bottom and right, which no request here takes.
                String centerLat = args[0];
                String centerLon = args[1];
                String zoom = args[2];
                String width = args[3];
                String height = args[4];

                // An empty id means no choice yet, so -1; a stored last forecast id overrides
                // both.
                if (selectedModelId.equalsIgnoreCase("")) {
                    selectedModelId = "-1";
                }

                if (mSettings != null && mSettings.getLastForecastId() != null) {
                    selectedModelId = mSettings.getLastForecastId();
                }

                List<Models> models = new ArrayList<>();
                // Synchronous request on the worker thread; models is filled in place.
                GetAvailableModelsRequest.getAvailableModelsSync(CalvaRixApplication.getInstance(), models, WFConfig.apiKey, WFHelper.getInstance().getToken(CalvaRixApplication.getInstance()), "6");
                if (isCancelled()) {
                    return null;
                }
                if (!models.isEmpty()) {
                    modelNames.clear();
                    modelIds.clear();
                    forecastModels.clear();
                    int count = 0;
                    //collect the model names, ids and objects for model selection
                    for (final Models model : models) {
                        if (isCancelled()) {
                            return null;
                        }
                        // Time steps come from the selected model, or the first model when none is
                        // chosen; && binds before ||.
                        if (selectedModelId.equalsIgnoreCase(model.getModelID()) || selectedModelId.equalsIgnoreCase("-1") && count == 0) {
                            calcTimeStepsFromModelsRuns(model.getModelRuns(), model.getLocalTimeZone(), model.getModelID());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    //show the selected model above the map
                                    mapModelTextLayout.setVisibility(View.VISIBLE);
                                    mapModelText.setText(model.getModelShortName());
                                }
                            });
                        }
                        modelIds.add(model.getModelID());
                        modelNames.add(model.getModelName());
                        forecastModels.add(model);
                        count++;
                    }
                    // The lists go into settings so the picker and restored state see them.
                    mSettings.setForecastModel(modelNames);
                    mSettings.setForecastIds(modelIds);
                    mSettings.setForecastModelObjects(forecastModels);
                }
                // A step still valid in the new list is kept; otherwise the first step becomes
                // active.
                if (validModelTimeSteps != null && !validModelTimeSteps.isEmpty() && validModelTimeSteps.contains(activeModelTimeStep)) {
                    mSettings.setActiveModelTimeStep(activeModelTimeStep);
                } else if (validModelTimeSteps != null && !validModelTimeSteps.isEmpty()) {
                    activeModelTimeStep = validModelTimeSteps.get(0);
                    mSettings.setActiveModelTimeStep(activeModelTimeStep);
                }

                String forecastModel = selectedModelId;
                String fm_date = mSettings.getActiveModelTimeStep();
                String mapForecastUrl = null;

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                String mWindUnits = sharedPrefs.getString("wind_speed_unit", "mph");
                String mTempUnits = sharedPrefs.getString("temperature_unit", "F");
                int forecastMapParameter = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getInt("forecast_map_parameter", 0);
                String displayType = "1";
                // Display type 1 is wind, 5 temperature and 4 pressure.
                if (mode == MODE_FORECAST || mode == MODE_WIND_FLOW || (mode == MODE_CUSTOM && mSettings != null && mSettings.isWindforecast())) {
                    displayType = "1";
                }
                else if (mode == MODE_FORECAST_TEMP || (mode == MODE_CUSTOM && mSettings != null && mSettings.isTempforecast())) {
                    displayType = "5";
                }
                else if (mode == MODE_FORECAST_PRESSURE || (mode == MODE_CUSTOM && mSettings != null && mSettings.isPressureforecast())) {
                    displayType = "4";
                }

                if (fm_date != null) {
                    String authToken = WFHelper.getInstance().getToken(CalvaRixApplication.getInstance());
                    //forecastTypes are: 4:pressure, 5:temperature, 1:wind (default)
                    String forecastUrl = CalvaRixApplication.getInstance().getString(R.string.wx_api_host) + "/wxengine/rest/map/getForecastMap?centerLat=" + centerLat + "&centerLon=" + centerLon + "&zoom=" + zoom + "&width=" + width + "&height=" + height + "&model_id="
                            + forecastModel
                            + "&date=" + fm_date.replace(" ", "%20") + "&image_format=png&wind_arrows=" + ((hideArrows) ? "0" : "4") + "&wind_arrow_radius=16&wf_token=" + authToken + "&" +
                            "display_legend=" +
                            false +
                            "&legend_border_color=000000&legend_round=16&legend_bg_color=ffffff&units_temp="+mTempUnits+"&units_wind=" + mWindUnits + "&type="+displayType+"&display_legend=false&legend_border_color=000000&legend_round=16&legend_bg_color=ffffff";

                    // Landscape puts the legend on the left along the height; in portrait x works
                    // out to 50 for any width, since (w - (w - 100)) / 2 is 50.
                    if (Integer.valueOf(width) > Integer.valueOf(height)){
                        //landscape mode
                        forecastUrl += "&legend_ref_pt=topleft&legend_x=10&legend_label_side=left&legend_y=" + 10 + "&legend_length=" + (Integer.valueOf(height) - 30);
                    }
                    else {
                        //portrait mode
                        forecastUrl += "&legend_ref_pt=topleft" + "&legend_y=" + 10 + "&legend_x=" + ((Integer.valueOf(width) - (((Integer.valueOf(width) - 100)))) / 2);
                    }
                    mapForecastUrl = forecastUrl;
                    Log.d("forecastMapActivity", "" + mapForecastUrl.replaceAll("wf_token=[^&]*", "wf_token=***"));
                }
                return mapForecastUrl;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgressBar();
        }

        @Override
        protected void onCancelled () {
            Log.d("ForecastMap", "canceled");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    infoProgress.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected void onPostExecute(final String result) {
            // Results of a cancelled or detached task are dropped.
            if (!isAdded() || isCancelled()) {
                return;
            }

            // When the active step is still valid its labels are shown; otherwise step 0 is used.
            if (validModelTimeSteps != null && !validModelTimeSteps.isEmpty() && activeModelTimeStep.length() > 0 && validModelTimeSteps.contains(activeModelTimeStep) && validModelTimeStepLabels != null && !validModelTimeStepLabels.isEmpty() && validModelMetaLabels != null && !validModelMetaLabels.isEmpty()) {
                int index = validModelTimeSteps.indexOf(activeModelTimeStep);
                if (index >= 0 && index < validModelTimeSteps.size()) {
                    activeModelTimeStep = validModelTimeSteps.get(index);
                }
                if (index>= 0 && index < validModelTimeStepLabels.size()) {
                    String[] labelTemp = validModelTimeStepLabels.get(index).split("\\(");
                    //set the second part as the label
                    forecastDateSublabel.setText(labelTemp[1].replace(")", ""));
                }
                if (index >= 0 && index < validModelMetaLabels.size()) {
                    String[] labelTemp = validModelTimeStepLabels.get(index).split("\\(");
                    mDateTextView.setText(labelTemp[0]);
                }
                checkTimeModeIndex(index);
            }
            else {
                //no usable active time step, so fall back to index 0
                if (!validModelTimeStepLabels.isEmpty()) {
                    forecastDateSublabel.setText(validModelTimeStepLabels.get(0));
                }
                if (!validModelTimeSteps.isEmpty()) {
                    activeModelTimeStep = validModelTimeSteps.get(0);
                }
                checkTimeModeIndex(0);
            }

            try {
                //handle the results of loading the forecast image
                imageManager.setCallback(new ImageManager.ImageManagerCallback() {
                    @Override
                    public void onImageLoaded(ImageView imageView) {
                        hideProgressBar();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                infoProgress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onImageDownloaded(String key) {
                        //bail if the fragment is not attached
                        if (!isAdded()) {
                            return;
                        }
                        Log.d("onImageDownloaded", key.replaceAll("wf_token=[^&]*", "wf_token=***"));
                        synchronized (UniversalMapFragment.this) {
                            // The old bitmap is recycled under the lock, and setForecastImage
                            // checks it under the same lock, so a recycled bitmap is never drawn.
                            if (mGroundOverlayBitmap != null) {
                                //toss the old bitmap so the in memory picture changes.
                                mGroundOverlayBitmap.recycle();
                            }
                        }
                        //check again if the task is cancelled.
                        if (isCancelled()) {
                            return;
                        }
                        synchronized (UniversalMapFragment.this) {
                            // The downloaded image is read back from the disk cache by its URL.
                            mGroundOverlayBitmap = imageManager.getBitmapFromDiskCache(result);
                        }

                        setForecastImage();
                    }

                    @Override
                    public void onNullBitmap() {
                        if (!isAdded() || isCancelled()) {
                            return;
                        }
                        hideProgressBar();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                infoProgress.setVisibility(View.GONE);
                            }
                        });
                        // A null bitmap while online retries the whole request.
                        if (RequestManager.getInstance(getActivity()).isOnline()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //try fetching the forecast map again
                                    forceFMRefresh();
                                }
                            });
                        }
                    }
                });

                Log.d("onPostExecute", result.replaceAll("wf_token=[^&]*", "wf_token=***"));

                infoProgress.setVisibility(View.GONE);

                imageManager.loadImage(result);

                // Flow modes then fetch the area forecast for the particles.
                if (listener != null) {
                    listener.onTaskCompleted(result);
                }
            }
            catch (Exception e){
                e.printStackTrace();
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Waits 750 ms, stops the auto update service outside forecast modes, then reloads once if the
     * camera differs from the last reload, stores the position and restarts the service where it
     * applies.
     */
    private class MapScrolledTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... strings) {
            try {
                // The sleep debounces camera stops: a newer idle cancels this task, and the
                // interrupt from cancel(true) lands here.
                Thread.sleep(750);
            } catch (InterruptedException e) {
                e.printStackTrace();
                cancel(true);
            }
            if (getActivity() != null && mode != MODE_FORECAST && mode != MODE_WIND_FLOW && mode != MODE_FORECAST_TEMP && mode != MODE_FORECAST_PRESSURE) {
                getActivity().stopService(autoRefreshIntent);
            }
            return 0L;
        }

        protected void onPostExecute(Long result) {
            if (isAdded() && getActivity() != null && !isCancelled()) {
                double newZoomLevel = mMap.getCameraPosition().zoom + 1.0;
                // CameraPosition equality compares target, zoom, tilt and bearing.
                if (oldPosition == null || (!mMap.getCameraPosition().equals(oldPosition) || oldPositionZoom != newZoomLevel)) {
                    oldPosition = mMap.getCameraPosition();
                    oldPositionZoom = newZoomLevel;
                    Log.d("zoomLevel", String.valueOf(newZoomLevel));
                    if (mode == MODE_SATELLITE || mSettings.isRadar() ||
                            (mode == MODE_CUSTOM && mSettings != null && mSettings.isSatellite())) {
                        hideProgressBar();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                infoProgress.setVisibility(View.GONE);
                            }
                        });
                        if (!mSettings.isRadar()) {
                            setRadarSstTile();
                        }
                    }
                    if (mSettings.isWeatherStation()
                            || mSettings.isNowcastSpots()
                            || mSettings.isOnsiteReports()) {
                        obtainSpots();
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    prefs.getString("search_type_state", null);

                    editor.putString("search_type_state", "ZOOM");

                    editor.putInt("observation_map_mode", mode);
                    CameraPosition camera = mMap.getCameraPosition();
                    editor.putFloat("last_lat", (float)camera.target.latitude);
                    editor.putFloat("last_lon", (float)camera.target.longitude);
                    editor.putFloat("last_bearing", camera.bearing);
                    editor.putFloat("last_tilt", camera.tilt);
                    editor.putFloat("last_zoom", camera.zoom);
                    editor.commit();
                }
                // Forecast, radar and sea surface modes do not run the auto update service after
                // scrolling.
                if (mode != MODE_FORECAST && mode != MODE_WIND_FLOW && mode != MODE_FORECAST_TEMP && mode != MODE_FORECAST_PRESSURE && mode != MODE_RADAR && mode != MODE_SEA_SURFACE) {
                    if (!mSettings.isRadar() && isAdded()) {
                        try {
                            getActivity().startService(autoRefreshIntent);
                        } catch (SecurityException se) {
                            Log.d("WAService", "Service start not allowed right now");
                            Log.w("WAService", se.getMessage());
                        } catch (IllegalStateException ise) {
                            Log.d("WAService", "Service start not allowed right now");
                            Log.w("WAService", ise.getMessage());
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled(Long result) {
        }
    }

    /**
     * Fetches the sea surface dates and keeps the first, with spaces turned into %20; on error the
     * date stays empty.
     */
    class GetSSTDate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.d("CalvaRixSST", "test");
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(CalvaRixApplication.getInstance().getString(R.string.sst_host) + "/wxengine/rest/sst/getDates");
            HttpResponse response = null;
            String sstResult = "";
            try {
                response = httpClient.execute(httpGet);
                String result =  inputStreamToString(response.getEntity().getContent()).toString();
                Log.d("CalvaRixSST", result);
                JSONObject jsonResult = new JSONObject(result);
                JSONArray dates = jsonResult.getJSONArray("dates");
                String date = dates.getString(0);
                sstResult = date.replace(" ", "%20");
                Log.d("CalvaRixSST", sstResult);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return sstResult;
        }

        @Override
        protected void onPostExecute(String s) {
            // Tile providers read sstDate per tile, so new tiles use it at once; forecast modes
            // also reload.
            sstDate = s;

            if (isForecastMode() && mMap != null) {
                refreshLastSearch();
            }
        }

        /**
         * Lines are joined without separators.
         */
        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return answer;
        }
    }

    /**
     * Thread that downloads each URL into a working directory as 0.png, 1.png and so on, then
     * reports success or failure through a handler. cancel stops it between files.
     */
    public class DownloadFiles extends Thread {
        /**
         * volatile because cancel runs on the UI thread while the loop reads it on this thread.
         */
        private volatile boolean running = true;
        private String aurl[] = null;

        public DownloadFiles(String[] urlArr) {
            aurl = urlArr;
        }

        public void cancel() {
            running = false;
            isLoading = false;
        }

        private void threadMsg(boolean success) {
            Message m = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("message", success);
            m.setData(b);
            handler.sendMessage(m);
        }

        /**
         * Created with the thread object on the UI thread, so handleMessage runs there.
         */
        private final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Boolean success = msg.getData().getBoolean("message");
                isLoading = false;
                if (isAdded()) {
                    hideProgressBar();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            infoProgress.setVisibility(View.GONE);
                        }
                    });
                    // Plays only if the user is still waiting and the layer is still radar or
                    // satellite.
                    if (success && (mSettings.isRadar() || mode == MODE_SATELLITE) && isNotMoved) {
                        if (customTileOverlay != null) {
                            customTileOverlay.setVisible(false);
                        }
                        setRadarControlsVisible(true);
                        customAnimationView.setVisibility(View.VISIBLE);
                        customAnimationView.setImageManager(imageManager);
                        customAnimationView.loadAnimation(mSettings.isRadar() ? "radar" : "satellite", 12);
                        customAnimationView.playAnimation();
                        playPauseButton.setImageResource(R.drawable.pause_fill);
                    }
                }
            }
        };

        public void run() {
            synchronized (this) {
                int count;
                boolean error = false;

                while (running) {
                    // The directory is emptied and recreated so old frames do not mix with new
                    // ones.
                    String radarOrSat = (mSettings.isRadar()) ? "radar" : "satellite";
                    File deleteFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/" + radarOrSat);
                    Utils.deleteRecursive(deleteFile);
                    Utils.createWorkingDirectory(radarOrSat);
                    File myFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "/Wind Alert/" + radarOrSat);

                    for (int i = 0; i < aurl.length; i++) {
                        if (running) {
                            String urlAtArray = aurl[i];
                            Log.d("URLs in Array:", urlAtArray);
                            HttpURLConnection c = null;
                            try {
                                URL url = new URL(urlAtArray);
                                c = (HttpURLConnection) url.openConnection();
                                c.setRequestMethod("GET");
                                c.connect();
                                if (c.getResponseCode() != 200) {
                                    Log.e(DownloadFiles.class.getSimpleName(), "status code: " + c.getResponseCode() + ", " + c.getResponseMessage());
                                    error = true;
                                    break;
                                } else {
                                    InputStream inputStream = c.getInputStream();
                                    if (!(myFile.exists())) {
                                        myFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "Wind Alert/" + ((mSettings.isRadar()) ? "radar" : "satellite"));
                                    }
                                    FileOutputStream outputStream = null;
                                    try {
                                        outputStream = new FileOutputStream(new File(myFile, i + ".png"));
                                        byte[] buffer = new byte[1024];
                                        while ((count = inputStream.read(buffer)) > -1) {
                                            outputStream.write(buffer, 0, count);
                                        }
                                        outputStream.flush();
                                    } finally {
                                        try {
                                            inputStream.close();
                                        } finally {
                                            if (outputStream != null) {
                                                outputStream.close();
                                            }
                                        }
                                    }
                                    // Secondary progress shows how many files have arrived.
                                    mSeekBar.setSecondaryProgress(i);
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                error = true;
                                threadMsg(false);
                                break;
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                                error = true;
                                threadMsg(false);
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A full disk gets its own message; other IO errors only fail.
                                if ("No space left on device".equalsIgnoreCase(e.getMessage())) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded() || getActivity() == null) return;
                                            AlertDialog.Builder button = new AlertDialog.Builder(getActivity());
                                            button.setTitle("Error");
                                            button.setMessage("Error downloading radar data.  There is no space left on your device.");
                                            button.setPositiveButton(R.string.Yes, null);
                                            button.show();
                                        }
                                    });
                                }
                                error = true;
                                threadMsg(false);
                                break;
                            } finally {
                                if (c != null) {
                                    c.disconnect();
                                }
                            }
                        } else {
                            threadMsg(false);
                            mSeekBar.setSecondaryProgress(0);
                        }
                    }
                    running = false;

                    if (!error) {
                        threadMsg(true);
                    }
                }
                notify();
            }
        }
    }

    /**
     * Title is narrative plus notes, snippet is local time with a GMT offset; click handlers tell
     * cluster markers apart by that snippet.
     */
    private class OnsiteReportsRenderer extends DefaultClusterRenderer<OnsiteReportGet> {
        public OnsiteReportsRenderer(Context context, GoogleMap map, ClusterManager<OnsiteReportGet> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(OnsiteReportGet item, MarkerOptions markerOptions) {
            String title;
            if (TextUtils.isEmpty(item.getNotes())) {
                title = String.format("%s.", item.getNarrative());
            } else {
                title = String.format("%s. %s", item.getNarrative(), item.getNotes());
            }
            markerOptions.title(title)
                    .snippet(item.getTimestampLocal() == null ? "" : item.getTimestampLocal() + " GMT" + Util.timeZone(item.getTimezone(),item.getCurrentLocalTime()))
                    .position(new LatLng(item.getLat(), item.getLon()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(item.getMarkerBitmap()));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<OnsiteReportGet> cluster, float zoom) {
            // Groups of two or more render as a cluster until zoom 15.
            return cluster.getSize() > 1 && zoom < 15f;
        }
    }

    /**
     * Fetches a wind grid for the same view and time as the image and hands the parsed nested
     * array to the flow overlay.
     */
    private class GetAreaForecastTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (!isAdded()) return null;
            if (!isCancelled()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.VISIBLE);
                    }
                });

                String centerLat = params[0];
                String centerLon = params[1];
                String zoom = params[2];
                String width = params[3];
                String height = params[4];

                if (selectedModelId.equalsIgnoreCase("")) {
                    selectedModelId = "-1";
                }
                if (mSettings != null && mSettings.getLastForecastId() != null) {
                    selectedModelId = mSettings.getLastForecastId();
                }
                String modelId = selectedModelId;
                String isoDate = mSettings.getActiveModelTimeStep();
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                String windUnit = defaultPrefs.getString("wind_speed_unit", "mph");
                String tempUnit = defaultPrefs.getString("temperature_unit", "F");

                if (isoDate != null) {
                    String wfToken = WFHelper.getInstance().getToken(CalvaRixApplication.getInstance());
                    // Spaces in the date become %20, the same as in the image request.
                    String urlString = CalvaRixApplication.getInstance().getString(R.string.forecast_host) + "/wxengine/rest/model/getAreaForecast?" +
                            "center_lat=" + centerLat +
                            "&center_lon=" + centerLon +
                            "&zoom=" + zoom +
                            "&width=" + width +
                            "&height=" + height +
                            "&model_id=" + modelId +
                            "&date=" + isoDate.replace(" ", "%20") +
                            "&format=jsonp" +
                            "&wf_token=" + wfToken +
                            "&units_temp=" + tempUnit +
                            "&units_wind=" + windUnit +
                            "&type=1";

                    // The token is masked so it does not end up in the log
                    Log.d("forecastMapActivity", "" + urlString.replaceAll("wf_token=[^&]*", "wf_token=***"));

                    try {
                        URL url = new URL(urlString);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");

                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        reader.close();

                        return result.toString();

                    } catch (Exception e) {
                        Log.e("GetAreaForecastTask", "Error fetching JSON", e);
                    }
                }
            }
            return null;
        }

        protected void onPreExecute() {
            showProgressBar();
        }

        protected void onCancelled() {
            Log.d("ForecastMap", "canceled");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    infoProgress.setVisibility(View.GONE);
                }
            });
        }

        protected void onPostExecute(String result) {
            if (!isAdded() || isCancelled()) return;

            try {
                if (result != null) {
                    JSONObject res = new JSONObject(result);
                    // area_forecast is nested arrays of numbers, copied level by level into lists.
                    JSONArray data = res.getJSONArray("area_forecast");

                    List<List<List<Double>>> areaForecast = new ArrayList<>();

                    for (int i = 0; i < data.length(); i++) {
                        JSONArray permutation = data.getJSONArray(i);
                        List<List<Double>> permutationList = new ArrayList<>();

                        for (int j = 0; j < permutation.length(); j++) {
                            JSONArray easting = permutation.getJSONArray(j);
                            List<Double> eastingList = new ArrayList<>();

                            for (int k = 0; k < easting.length(); k++) {
                                eastingList.add(easting.getDouble(k));
                            }

                            permutationList.add(eastingList);
                        }

                        areaForecast.add(permutationList);
                    }

                    Log.d("onPostExecute", "Area Forecast: " + areaForecast.toString());
                    overlayFlowView.processAreaForecast(areaForecast);
                } else {
                    Log.e("onPostExecute", "Result is null");
                }
            } catch (JSONException e) {
                Log.e("onPostExecute", "JSON parsing error", e);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block hides progress even after a parse error.
                infoProgress.setVisibility(View.GONE);
                hideProgressBar();
            }
        }
    }
}
