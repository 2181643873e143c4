package com.calvarix.android.fragment;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ILoadTile;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    /**
     * These are the overlays added by updateMapTiles, all removed together by clearOverlays.
     * customTileOverlay is tracked separately.
     */
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private GoogleMap mMap;
    private MapWrapperLayout mapWrapperLayout;
    public static boolean refreshAds = true;

    FlowVizOverlayView overlayFlowView;

    private List<Spot> spotList = new ArrayList<>();
    /**
     * The layer mode is static, so it is shared by every instance and survives the fragment being
     * recreated.
     */
    private static int mode;
    private boolean isNotMoved;
    private CustomTileProvider customTileProviderSst;
    private RelativeLayout rlLegend;
    private TextView date;
    private TextView title;

    private static SeekBar mSeekBar;
    private static TextView mDateTextView;
    private LocationManager mlocManager;
    private TileOverlay customTileOverlay;
    public MapSettingsControl mSettings;
    private ProgressBar infoProgress;
    private ImageButton playPauseButton;
    private Handler handler = new Handler();
    /**
     * Auto-refresh period.
     */
    private int delay = 30000; //milliseconds
    private Handler radarHandler = new Handler();

    /**
     * These static date values are read by the tile providers at request time.
     */
    public static Date currentDateValue;
    public static ArrayList<Date> dateValues;
    public static String sstDate = "";
    private static String lastReportedRegionalProduct;
    private Intent autoRefreshIntent;

    /**
     * If the location layer is off or has no fix yet, the permission path is used. That path moves
     * the camera to the provider's last known location, not to the location passed in.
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
     * Providers are tried in order GPS, network, passive. The result is null when there is no
     * manager, when fine location is not granted, or when no provider has a last fix.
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

    private void updateTitle() {
        // The active profile id is read before the request. The response is matched against it,
        // and the first profile with that id sets the title.
        final int profileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
        if(getActivity() != null && Util.isNetworkConnected(getActivity()))
            com.braravio.library.request.RequestManager.getInstance().getProfiles(getActivity(), WFConfig.apiKey, RequestManager.getInstance(getActivity()).getUser().getToken(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The response can arrive after the fragment is detached. getString and
                    // getActivity need it to still be attached.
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
                        // An empty or missing profile list falls back to the Favorites title. Ads
                        // are refreshed only on this branch.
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
        // The stored index follows the item order: 0 = 72 h, 1 = 48 h, 2 = 24 h. The default is 0.
        int checked = prefs.getInt("onsite_reports_duration", 0);

        new AlertDialog.Builder(getActivity()).setTitle(R.string.Duration).setSingleChoiceItems(
                new CharSequence[] { getString(R.string.last_72_hours),  getString(R.string.last_48_hours), getString(R.string.last_24_hours)}, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so refreshLastSearch reads the new
                        // duration.
                        prefs.edit().putInt("onsite_reports_duration", which).commit();
                        dialog.dismiss();
                        refreshLastSearch();
                    }
                }).show();
    }

    /**
     * Only the listed mode codes have names. Any other code, such as 3 or 10, gives an empty
     * string and never null.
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

    @Override
    public void onStart() {
        super.onStart();
        if (isForecastMode() && isAdded()) {
            // Starting a service can be refused while the app is not in the foreground. The
            // failure is logged and the fragment carries on.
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

    @Override
    public void onResume() {
        super.onResume();
        // Pending callbacks are dropped first, so repeated resumes do not start parallel refresh
        // loops. The loop below re-posts itself every delay (30000 ms = 30 s) and refreshes only
        // while a spot is selected.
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

        // Any exception here, for example with mSettings null, is swallowed. When the legend is on
        // but none of these layers is active, the legend's visibility is left as it was.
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
            // lastReportedRegionalProduct is static and cleared in onPause. The event therefore
            // fires on every resume that follows a pause, and is skipped only when onResume runs
            // again without a pause in between. Modes with no name report as "".
            if (currentMode != null && !currentMode.equals(lastReportedRegionalProduct)) {
                lastReportedRegionalProduct = currentMode;
                Log.d("GATest", "onResume: FIRED Map event for " + currentMode);
                AnalyticsHelper.getInstance().logMapEvent("Map", currentMode, requireContext());
            } else {
                Log.d("GATest", "onResume: SKIPPED (same layer)");
            }
        }
    }

    @Override
    public void onPause() {
        lastReportedRegionalProduct = null;
        if (mMap != null) {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            // The camera is stored as floats, so latitude and longitude lose precision beyond
            // about seven significant digits.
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
     * This re-posts itself with the same delay until mMap is set, with no retry limit. Settings
     * are applied for the current static mode before the map is set up.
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

    private void clearOverlays() {
        // Each overlay is removed from the map and from the list in the same pass. The iterator is
        // used so that removing entries during the loop does not throw.
        for (Iterator<TileOverlay> iterator = tileOverlays.iterator(); iterator.hasNext(); ) {
            TileOverlay tileOverlay = iterator.next();
            tileOverlay.remove();
            iterator.remove();
        }
    }

    private void updateMapTiles() {
        // Overlays are cleared before anything is added, so repeated calls never stack overlays.
        // When signed out or offline, the map is left with no tile overlays at all.
        clearOverlays();
        if (mMap != null) {
            if(RequestManager.getInstance(getActivity()).isSignedIn()){
                if(Util.isNetworkConnected(getActivity())) {



                    String map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "none");
                    // The nautical layer is added at most once: when the preference is "nautical",
                    // when mode is 10, or when mode is 11 with the nautical setting on.
                    if (!map_overlay.equalsIgnoreCase("nautical")) {
                        if (mode == 10) {
                            tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
                        } else if (mode == 11 && mSettings != null && mSettings.isNautical()) {
                            tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
                        }
                    } else {
                        tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
                    }

                    if (map_overlay.equalsIgnoreCase("sst")
                            || (mSettings != null && (mSettings.isSst() || mode == 7))) {
                        // The SST provider is built once and reused on later calls. Its overrides
                        // read the static date fields on every tile request, so changing
                        // currentDateValue or sstDate changes the tiles without a new provider.
                        // The reuse branch only resets the mode to 7.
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

                                // The progress bar is hidden only when the spot and onsite
                                // animation has also finished. The tile flag is set afterwards
                                // either way, so the other loader can hide the bar when it
                                // finishes later.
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
                            customTileProviderSst.setMode(7);
                        }
                        TileOverlay tileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProviderSst));
                        tileOverlays.add(tileOverlay);
                    }
                }else Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private TileOverlayOptions getTileOverlay(final String map_overlay, int tileSize) {
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();

        UrlTileProvider urlTileProvider = new UrlTileProvider(tileSize, tileSize) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                String url = null;
                if (map_overlay.equalsIgnoreCase("nautical")) {
                    //  https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/1/0/0
                    url = String.format("https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d", zoom - 2, y, x);
                } else if (map_overlay.equalsIgnoreCase("radar")) {
                    url = String.format("https://cdn.maptiles.example/tiles/precip/%s/%d/%d/%d.png?api_key=%s", x, y, zoom, Utils.getFormattedRadarTimeString(currentDateValue));
                } else if (map_overlay.equalsIgnoreCase("sst")) {
                    url = String.format("https://radar1.maptiles.example/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256", x, y, zoom, sstDate);
                } else if (map_overlay.equalsIgnoreCase("satellite")) {
                    url = String.format("https://radar1.maptiles.example/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s", x, y, zoom, Utils.getFormattedRadarTimeString(currentDateValue));
                }

                Log.d("MapTilesUrl", url + "");
                // A null URL makes the map draw no tile at that position. This happens for unknown
                // overlay names and malformed URLs.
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
        // Fade-in is off, so tiles swap without an animation when overlays are rebuilt.
        tileOverlayOptions.tileProvider(urlTileProvider).fadeIn(false);
        return tileOverlayOptions;
    }


 /**
  * This cancels any pending download work and radar frame messages (what = 0), then jumps playback
  * to the newest entry of dateValues. dateValues must be non-null here.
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

         // Radar is reloaded on its static frame unless mode is 6.
         if(mSettings != null && mSettings.isRadar() && mode != 6) {
             refreshRadar();
         }

    }

    /**
     * Both flags start true, so whichever loader finishes first can hide the progress bar if the
     * other has not started.
     */
    private boolean mSpotOnsiteAnimationLoaded = true,
            mTileOvelayLoaded = true;

    /**
     * Linear scan that returns the first spot with a matching id, or null when none matches.
     */
    public Spot getSpotFromListById(int id) {
        for(Spot spot : spotList) {
            if(spot.getSpotId() == id) {
                return spot;
            }
        }
        return null;
    }

    private AsyncTask fileDownloadTask;
    private DownloadFiles downloadFiles;

    private Spot lastSelectedSpot;

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The flow overlay is created only once across repeated map-ready calls. It is inserted at
        // child index 1, so it sits above the wrapper's first child.
        if (overlayFlowView == null) {
            overlayFlowView = new FlowVizOverlayView(getContext());
            overlayFlowView.setLayout();
            mapWrapperLayout.addView(overlayFlowView,1);
        }

        mMap = googleMap;

        // With no map, the Play Services status is checked. Cancelling the error dialog finishes
        // the activity, and the method returns before updateMapType.
        if (this.mMap == null) {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if(status!=ConnectionResult.SUCCESS){
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 100);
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



}
