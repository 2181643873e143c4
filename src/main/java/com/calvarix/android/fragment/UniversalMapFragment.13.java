package com.calvarix.android.fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.braravio.library.WFHelper;
import com.braravio.library.data.Models;
import com.braravio.library.request.GetAvailableModelsRequest;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.DownloadLegend;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    /**
     * This is static, so the map mode is shared by every instance of this fragment.
     */
    private static int mode;
    public ArrayList<Models> forecastModels;
    public MapSettingsControl mSettings;
    private static TextView mDateTextView;
    private ImageManager imageManager;
    private String selectedModelId;
    private List<String> modelNames;
    private List<String> modelIds;
    private String activeModelTimeStep;
    private Bitmap mGroundOverlayBitmap;
    private ConstraintLayout sliderWrapperLayout;
    private boolean imageManagerInitializated = false;
    /**
     * The listener receives the forecast map URL after loading of that image has begun.
     */
    public interface OnTaskCompleted {
        public void onTaskCompleted(String result);
    }
    private ConstraintLayout upgradeLayout;
    private ProgressBar infoProgress;
    private Boolean upsellButtonShouldBeVisible;
    private TextView upgradeButtonText;
    private LinearLayout mapModelTextLayout;
    private TextView mapModelText;
    private TextView forecastDateSublabel;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;

    private class MapInfoHolder {
        double top;
        double bottom;
        double left;
        double right;
        double zoom;
    }

    private Bitmap getForecastLegendBitmap(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        int forecastMapParameter = sharedPrefs.getInt("forecast_map_parameter", 0);
        String mWindUnits = sharedPrefs.getString("wind_speed_unit", "mph");
        String mTempUnits = sharedPrefs.getString("temperature_unit", "F");
        String legendType = "wind";
        String orientation = "portrait";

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
        if (mode == 2 || mode == 12 || (mode == 11 && mSettings != null && mSettings.isWindforecast())) {
            legendType = "wind";
        }
        else if (mode == 9 || (mode == 11 && mSettings != null && mSettings.isPressureforecast())) {
            legendType = "pressure";
        }
        else if (mode == 8 || (mode == 11 && mSettings != null && mSettings.isTempforecast())) {
            legendType = "air-temp";
        }

        // Any orientation other than portrait, including undefined, uses the landscape legend.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            orientation = "landscape";
        }

        //check if it exists in cache
        String key = CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/legend/" + legendType + "/" + orientation + "/" + mWindUnits.toLowerCase() + "/" + mTempUnits.toLowerCase() + ".png";
        // The memory cache is only consulted after the image manager has been set up. Before that,
        // the lookup goes straight to disk.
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
                // Screens with density above 1.5 get a 20 pt legend font instead of 16.
                if (scale > 1.5) {
                    legendFontSize = 20;
                }
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // The legend is 20 pixels narrower than the screen, for example 1060 on a
                    // 1080-pixel-wide display.
                    int legendWidth = displayMetrics.widthPixels - 20;
                    int legendHeight = 50;
                    String legendUrl = String.format(Locale.US, "https://wxapi.example/wxengine/rest/map/getLegend?legend=%s&width=%d&height=%d&units_wind=%s&color_bg=transparent&color_font=ffffff&font_size=%d&image_format=png&wf_token=%s", legendType, legendWidth, legendHeight, mWindUnits, legendFontSize, RequestManager.getInstance(getActivity()).getUser().getToken());

                    // The radar legend always comes from a bundled drawable and is never
                    // downloaded.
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
                                // The download may finish after the fragment has been detached, so
                                // nothing is cached or redrawn unless it is still added and the
                                // download succeeded.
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
        // While the legend is still downloading this returns null. The handler above calls
        // cacheBitmapAndRefreshLegend once the file is saved.
        return null;
    }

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
                        // A matching feature "41" whose member levels exclude the user's level
                        // shows the basic upsell and ends the loop. That also clears any pro
                        // upsell set earlier by feature "11".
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
                    // The pro upsell is shown only when some feature "11" excluded the user and no
                    // feature "41" excluded them.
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

    private void showUpsellButton(String buttonText){
        // The upsell button sits in a different position depending on whether the time slider is
        // on screen.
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

    private class GetForecastMapTask extends AsyncTask<String, Void, String> {
        private final OnTaskCompleted listener;
        private boolean hideArrows;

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
                // doInBackground runs off the UI thread, so the spinner is shown through the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.VISIBLE);
                    }
                });
                // Callers must pass nine strings in this exact order: lat, lon, zoom, width,
                // height, history, grid render mode, start date, translucidity.
                String centerLat = args[0];
                String centerLon = args[1];
                String zoom = args[2];
                String width = args[3];
                String height = args[4];
                String history = args[5];
                String gridRenderMode = args[6];
                String forecastStartDate = args[7];
                String translucidity = args[8];

                // An empty model id becomes "-1", which means "take the first model returned". A
                // stored last forecast id then overrides either value.
                if (selectedModelId.equalsIgnoreCase("")) {
                    selectedModelId = "-1";
                }

                if (mSettings != null && mSettings.getLastForecastId() != null) {
                    selectedModelId = mSettings.getLastForecastId();
                }

                List<Models> models = new ArrayList<>();
                // This is a blocking network call that fills models in place, so it must stay on
                // the background thread.
                GetAvailableModelsRequest.getAvailableModelsSync(CalvaRixApplication.getInstance(), models, WFConfig.apiKey, WFHelper.getInstance().getToken(CalvaRixApplication.getInstance()), "6", history, gridRenderMode, forecastStartDate, translucidity);
                // Cancellation is checked again after the slow request so a stale result never
                // overwrites the model lists.
                if (isCancelled()) {
                    return null;
                }
                // When no models come back, the previous names, ids and objects are left
                // untouched.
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
                        // Because && binds tighter than ||, this matches the stored model id, or,
                        // when no model was chosen ("-1"), only the first model in the list. The
                        // time steps come from the matching model alone.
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
                    mSettings.setForecastModel(modelNames);
                    mSettings.setForecastIds(modelIds);
                    mSettings.setForecastModelObjects(forecastModels);
                }
                // The current time step is kept when the new model still offers it. Otherwise the
                // model's first step is used. With no valid steps at all, the setting is left
                // unchanged.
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
                // These use the same mode rules as the legend, so the map and its legend match.
                // Type 1 (wind) is the default.
                if (mode == 2 || mode == 12 || (mode == 11 && mSettings != null && mSettings.isWindforecast())) {
                    displayType = "1";
                }
                else if (mode == 8 || (mode == 11 && mSettings != null && mSettings.isTempforecast())) {
                    displayType = "5";
                }
                else if (mode == 9 || (mode == 11 && mSettings != null && mSettings.isPressureforecast())) {
                    displayType = "4";
                }

                // Without an active time step no URL is built and the task returns null.
                if (fm_date != null) {
                    String authToken = WFHelper.getInstance().getToken(CalvaRixApplication.getInstance());
                    //forecastTypes are: 4:pressure, 5:temperature, 1:wind (default)
                    String forecastUrl = "https://wxapi.example/wxengine/rest/map/getForecastMap?centerLat=" + centerLat + "&centerLon=" + centerLon + "&zoom=" + zoom + "&width=" + width + "&height=" + height + "&model_id="
                            + forecastModel
                            + "&date=" + fm_date.replace(" ", "%20") + "&image_format=png&wind_arrows=" + ((hideArrows) ? "0" : "4") + "&wind_arrow_radius=16&wf_token=" + authToken + "&" +
                            "display_legend=" +
                            false +
                            "&legend_border_color=000000&legend_round=16&legend_bg_color=ffffff&units_temp="+mTempUnits+"&units_wind=" + mWindUnits + "&type="+displayType+"&display_legend=false&legend_border_color=000000&legend_round=16&legend_bg_color=ffffff";

                    // Width greater than height is treated as landscape. The legend then runs down
                    // the left side with length height - 30, for example 570 for a height of 600.
                    if (Integer.valueOf(width) > Integer.valueOf(height)){
                        //landscape mode
                        forecastUrl += "&legend_ref_pt=topleft&legend_x=10&legend_label_side=left&legend_y=" + 10 + "&legend_length=" + (Integer.valueOf(height) - 30);
                    }
                    else {
                        //portrait mode
                        forecastUrl += "&legend_ref_pt=topleft" + "&legend_y=" + 10 + "&legend_x=" + ((Integer.valueOf(width) - (((Integer.valueOf(width) - 100)))) / 2);
                    }
                    mapForecastUrl = forecastUrl;
                    // The token is masked so it never reaches the log.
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
            // A result that arrives after detach or cancel is dropped so that no views are
            // touched.
            if (!isAdded() || isCancelled()) {
                return;
            }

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
                        // Both the recycle and the replacement lock on the fragment, so the
                        // overlay bitmap is never swapped halfway through by another thread. The
                        // old bitmap is recycled first so the map stops showing the previous
                        // picture.
                        synchronized (UniversalMapFragment.this) {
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
                            // The downloaded image is read back from the disk cache, using the
                            // forecast URL as the key.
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
                        // The forecast map is refetched only while the device is online, which
                        // avoids retrying endlessly offline.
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

                // A null result throws here. The catch below then hides the progress indicators.
                Log.d("onPostExecute", result.replaceAll("wf_token=[^&]*", "wf_token=***"));

                infoProgress.setVisibility(View.GONE);

                imageManager.loadImage(result);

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
}
