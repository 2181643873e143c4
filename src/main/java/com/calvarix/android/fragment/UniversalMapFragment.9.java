package com.calvarix.android.fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.calvarix.android.R;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.DownloadLegend;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    private WebView mAdsView;
    private boolean isSearchDialog;
    private EditText mSearchView;
    private GoogleMap mMap;
    private ProgressBar infoProgress;
    private UpdateOnsiteTask updateOnsiteTask;
    public boolean fromSearch = false;
    public String searchText = "";
    public float searchLong, searchLat;
    public MapSettingsControl mSettings;
    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    public static String activeProfileName;
    private boolean imageManagerInitializated = false;
    private static int mode;
    private GetForecastMapTask getFMTask;
    private boolean shouldLoadData = false;
    private ConstraintLayout sliderWrapperLayout;
    private boolean mSpotOnsiteAnimationLoaded = true;
    private View settingsBottomMargin;
    private DownloadLegend downloadLegend;
    private RelativeLayout rlLegend;
    private LinearLayout mapButtonsWrapper, zoomButtonsWrapper;
    private View zoomBottomMargin;
    private LinearLayout mapModelTextLayout;
    private TextView mapModelText;
    public static boolean refreshAds = true;
    private boolean isCleared;
    private Request lastRequest;
    private UpdateMarkersTask updateMarkersTask;
    private boolean shouldCenter;
    private boolean isAutorefreshing;
    private CustomAnimationView customAnimationView;
    private ImageManager imageManager;
    private LinearLayout layout;
    private ImageButton playPauseButton;

    // Visible map bounds and zoom level used to build spot requests
    private class MapInfoHolder {
        double bottom;
        double left;
        double right;
        double top;
        double zoom;
    }

    private void performSearch() {
        // Empty text is ignored, and the keyboard stays open.
        if (mSearchView.getText().length() > 0) {
            showProgressBar();
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    infoProgress.setVisibility(View.VISIBLE);
                }

            });
            RequestManager.getInstance(getActivity())
                    .getSpotSetBySearch(mSearchView.getText().toString(), 1, 1, 0, spotLoadingListener);
            // Leaving search-dialog mode and hiding the keyboard happen only after the request is
            // queued.
            isSearchDialog = false;
            mSpotOnsiteAnimationLoaded = false;
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    public void refreshAll() {
        refreshLastSearch();
    }

    private long refreshAdTimeStamp;

    public void refreshAds() {
        if (getActivity() != null) {
            try {
                // Times are in whole seconds, and the banner reloads only when more than 20 have
                // passed. The timestamp starts at 0, so the first call always loads. Math.abs also
                // lets a clock set back by more than 20 seconds trigger a reload.
                final boolean refreshAd = Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000L)) > 20;
                if (refreshAd) {
                    Log.d("CalvaRix", "refreshAds");
                    refreshAdTimeStamp = System.currentTimeMillis() / 1000L;
                    // Stays false if the user or the flag can't be read, so ads are then shown.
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

    private void requestBanner() {
        try {
            if (isAdded()) {
                // The flag passed is true whenever the screen is not in landscape.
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


    private void loadAdManager(Boolean isPortrait) {
        if (isAdded()) {
            AdView adView = new AdView(getActivity());
            // The banner is sized from the current width of mAdsView, which is 0 before layout.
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
            // Clearing the layout first keeps only one banner. A new AdView is created on each
            // call.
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
        // Masking drops the alpha byte so the format yields exactly six hex digits, e.g.
        // 0xFF102030 becomes "#102030".
        int colorInt = ContextCompat.getColor(requireContext(), R.color.ListViewCellBackgroundColor) & 0x00ffffff;
        String hex = String.format("#%06x", colorInt);
        String content = Util.adManagerString(Util.bannerAdPa(requireContext(), true), adsWidth, adsHeight, hex);

        layout.removeAllViews();
        layout.addView(mAdsView);
        mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url), content,
                "text/html", "UTF-8", null);
    }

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

    public void refreshLastSearch() {
        if (mMap != null) {
            showProgressBar();
            // Pending work is cancelled and nulled before new requests are started, so
            // cancelRequests never cancels the same task twice.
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

                // This local shadows the static mode field. setMapTypeText above, toggleLegend and
                // getMode use the field, while every branch below uses this stored preference.
                int mode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("observation_map_mode", 0);
                // With the default of 0, weather stations are switched on before deciding whether
                // to fetch spots.
                if (mode == 0 && mSettings != null)
                    mSettings.setWeatherStation(true);
                if (mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports()))
                    obtainSpots();
                // The radar branch is checked first, so it takes priority over every other mode
                // branch. The animation is paused, hidden, stopped and its frames freed before any
                // new tile is set.
                if (mSettings != null && (mSettings.isRadar() || mode == 6 || (mode == 11 && mSettings.isSatellite()))) {
                    customAnimationView.pauseAnimation();
                    playPauseButton.setImageResource(R.drawable.play_arrow_2);
                    customAnimationView.setVisibility(View.GONE);
                    setRadarControlsVisible(true);
                    stopRadarSst();
                    customAnimationView.clearAnimationFrameMemory();

                    // A new tile is set only for mode 6 or satellite in mode 11, not for the radar
                    // layer itself.
                    if (!mSettings.isRadar())
                        setRadarSstTile();
                    hideProgressBar();

                } else if (mode == 3) {
                    shouldCenter = true;
                    isCleared = false;
                    // A one-character profile name is not shown.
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
                } else if (mode == 14)
                    showAdvisories();
                else if (mode == 7) {
                    hideProgressBar();
                } else if (mode == 11 && mSettings != null && mSettings.isSst())
                    hideProgressBar();
                else if (mode == 11 && mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots())) {
                    if (mSettings.isNws())
                        showAdvisories();
                    obtainSpots();
                }
                showUpsellButtonWithSlider(sliderWrapperLayout != null && sliderWrapperLayout.getVisibility() == View.VISIBLE);
                // Reset even when no branch above ran.
                isAutorefreshing = false;
            }
        }
    }

    public void toggleLegend() {
        if (mSettings != null && mSettings.isLegend()) {
            // When the legend is enabled but no layer or mode has one, the legend's visibility is
            // left as it was.
            if (!mSettings.isNowcastSpots() && !mSettings.isWeatherStation() && !mSettings.isSst() && !mSettings.isRadar()
                    && mode != 2 && mode != 12 && mode != 8 && mode != 9)
                return;
            rlLegend.setVisibility(View.VISIBLE);
            refreshLegend();
        } else {
            rlLegend.setVisibility(View.GONE);
        }
    }

    public void toggleZoom() {
        if (mSettings != null)
            mSettings.setMapButtons(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_map_buttons", true));
        if (mSettings != null && mSettings.isZoomButtons()) {
            if (zoomButtonsWrapper != null)
                zoomButtonsWrapper.setVisibility(View.VISIBLE);
            if (mSettings != null && mSettings.isMapButtons() && zoomBottomMargin != null)
                zoomBottomMargin.setVisibility(View.VISIBLE);
            // The settings margin stays visible if either the zoom buttons or the map buttons are
            // shown.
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

    public void toggleMapButtons() {
        if (mSettings != null && mSettings.isMapButtons()) {
            mapButtonsWrapper.setVisibility(View.VISIBLE);
            if (mSettings != null && mSettings.isZoomButtons())
                zoomBottomMargin.setVisibility(View.VISIBLE);
        } else {
            mapButtonsWrapper.setVisibility(View.GONE);
            zoomBottomMargin.setVisibility(View.GONE);
            // The settings margin is hidden only when neither button group is shown.
            if (mSettings == null || !mSettings.isZoomButtons()) {
                settingsBottomMargin.setVisibility(View.GONE);
            }
        }
    }

    private void makeSpotRequest(int qualityLevel) {
        // A pending search is consumed here instead of a bounds request, and neither path sets
        // lastRequest.
        if (fromSearch) {
            if (!searchText.equals("")) {
                mSearchView.setText(searchText);
                // Cleared before performSearch so the search is not repeated on the next spot
                // request.
                fromSearch = false;
                performSearch();
            } else {
                // Recenters on the stored point at the last saved zoom, 8 if none was saved.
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
            // Bounds come from the current camera, so the request matches what is on screen when
            // it is sent.
            MapInfoHolder infoHolder = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());
            isCleared = false;
            lastRequest = RequestManager.getInstance(getActivity())
                    .getSpotSetByZoomLevel(qualityLevel, String.valueOf(infoHolder.bottom), String.valueOf(infoHolder.left),
                            String.valueOf(infoHolder.top), String.valueOf(infoHolder.right), String.valueOf(infoHolder.zoom), allSpotsListener);
            mSpotOnsiteAnimationLoaded = false;
        }
    }

    /**
     * Quality level is 2 for stations plus nowcast spots, 1 for nowcast only and 0 for stations
     * only. Nothing is requested if neither is on.
     */
    private void obtainSpots() {
        if (mSettings.isWeatherStation() && mSettings.isNowcastSpots()) {
            makeSpotRequest(2);
        } else if (mSettings.isNowcastSpots()) {
            makeSpotRequest(1);
        } else if (mSettings.isWeatherStation()) {
            makeSpotRequest(0);
        }
        if (mSettings.isOnsiteReports()) {
            // Set even when the image manager isn't ready, in which case no onsite request is
            // sent.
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

    /**
     * Returns the static field, not the preference value read in refreshLastSearch.
     */
    public static int getMode() {
        return mode;
    }
}
