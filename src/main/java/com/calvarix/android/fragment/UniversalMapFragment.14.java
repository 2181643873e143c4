package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.braravio.library.WFHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    private static SeekBar mSeekBar;
    private static int mode;
    public static String sstDate = "";
    private String activeModelTimeStep;
    private Intent autoRefreshIntent;
    private CustomAnimationView customAnimationView;
    private TileOverlay customTileOverlay;
    private ImageManager imageManager;
    private ProgressBar infoProgress;
    private boolean isLoading;
    private boolean isNotMoved;
    private GoogleMap mMap;
    public MapSettingsControl mSettings;
    private CameraPosition oldPosition;
    private double oldPositionZoom;
    FlowVizOverlayView overlayFlowView;
    private ImageButton playPauseButton;
    private String selectedModelId;

    private class MapScrolledTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... strings) {
            try {
                // Waits 750 ms so a burst of camera moves settles before any refresh runs. An
                // interrupt cancels the task, so onPostExecute then does nothing.
                Thread.sleep(750);
            } catch (InterruptedException e) {
                e.printStackTrace();
                cancel(true);
            }
            // In every mode except 2, 12, 8 and 9 the auto-refresh service is stopped while the
            // camera moves. onPostExecute starts it again for most of these modes.
            if (getActivity() != null && mode != 2 && mode != 12 && mode != 8 && mode != 9) {
                getActivity().stopService(autoRefreshIntent);
            }
            return 0L;
        }

        protected void onPostExecute(Long result) {
            if (isAdded() && getActivity() != null && !isCancelled()) {
                // The stored zoom is one above the camera zoom, e.g. camera zoom 10.0 is kept as
                // 11.0. The comparison below uses the same offset, so an unchanged camera gives an
                // equal value.
                double newZoomLevel = mMap.getCameraPosition().zoom + 1.0;
                // Reloads tiles and spots and saves the camera only on the first run, or when
                // position or zoom differ from the last completed scroll.
                if (oldPosition == null || (!mMap.getCameraPosition().equals(oldPosition) || oldPositionZoom != newZoomLevel)) {
                    oldPosition = mMap.getCameraPosition();
                    oldPositionZoom = newZoomLevel;
                    Log.d("zoomLevel", String.valueOf(newZoomLevel));
                    if (mode == 6 || mSettings.isRadar() ||
                            (mode == 11 && mSettings != null && mSettings.isSatellite())) {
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

                    // Marks the last search as zoom-driven.
                    editor.putString("search_type_state", "ZOOM");

                    // Saves the mode and the full camera so the map can reopen where it was left.
                    // commit() writes synchronously, before the service restarts.
                    editor.putInt("observation_map_mode", mode);
                    CameraPosition camera = mMap.getCameraPosition();
                    editor.putFloat("last_lat", (float)camera.target.latitude);
                    editor.putFloat("last_lon", (float)camera.target.longitude);
                    editor.putFloat("last_bearing", camera.bearing);
                    editor.putFloat("last_tilt", camera.tilt);
                    editor.putFloat("last_zoom", camera.zoom);
                    editor.commit();
                }
                // The service restarts in every mode except 2, 12, 8, 9, 5 and 7, and never while
                // radar is on.
                if (mode != 2 && mode != 12 && mode != 8 && mode != 9 && mode != 5 && mode != 7) {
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
     * Fetches the available SST dates and keeps the first one. On any failure it returns an empty
     * string, which still replaces sstDate.
     */
    class GetSSTDate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.d("CalvaRixSST", "test");
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet("https://sst.example/wxengine/rest/sst/getDates");
            HttpResponse response = null;
            String sstResult = "";
            try {
                response = httpClient.execute(httpGet);
                String result =  inputStreamToString(response.getEntity().getContent()).toString();
                Log.d("CalvaRixSST", result);
                JSONObject jsonResult = new JSONObject(result);
                JSONArray dates = jsonResult.getJSONArray("dates");
                String date = dates.getString(0);
                // Spaces become %20 so the date can go straight into a query string.
                sstResult = date.replace(" ", "%20");
                Log.d("CalvaRixSST", sstDate);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            return sstResult;
        }

        @Override
        protected void onPostExecute(String s) {
            sstDate = s;

            // The forecast search is rerun only once a date has arrived and the map exists.
            if (isForecastMode() && mMap != null) {
                refreshLastSearch();
            }
        }

        /**
         * readLine drops line breaks, so the lines are joined into one string. This is fine for
         * JSON.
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
            }
            return answer;
        }
    }

    /**
     * Downloads each URL in order into a freshly emptied radar or satellite folder. The result
     * goes back through the handler below.
     */
    public class DownloadFiles extends Thread {
        private volatile boolean running = true;
        private String aurl[] = null;

        public DownloadFiles(String[] urlArr) {
            aurl = urlArr;
        }

        /**
         * Takes effect before the next URL starts. A file already being written is finished.
         */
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
         * Bound to the looper of the thread that builds this object, so results are handled there
         * and not on the download thread.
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
                    // The animation starts only if the batch succeeded, radar or mode 6 is still
                    // active, and isNotMoved is set.
                    if (success && (mSettings.isRadar() || mode == 6) && isNotMoved) {
                        if (customTileOverlay != null) {
                            customTileOverlay.setVisible(false);
                        }
                        setRadarControlsVisible(true);
                        customAnimationView.setVisibility(View.VISIBLE);
                        customAnimationView.setImageManager(imageManager);
                        // Loads 12 frames, matching the files named 0.png onward.
                        customAnimationView.loadAnimation(mSettings.isRadar() ? "radar" : "satellite", 12);
                        customAnimationView.playAnimation();
                        playPauseButton.setImageResource(R.drawable.pause_fill);
                    }
                }
            }
        };

        public void run() {
            // Holds this object's monitor so the notify() at the end wakes any thread waiting on
            // it.
            synchronized (this) {
                int count;
                boolean error = false;

                // The body runs once, because running is set to false after the loop over URLs.
                while (running) {
                    String radarOrSat = (mSettings.isRadar()) ? "radar" : "satellite";
                    // Old frames are deleted first so files from an earlier, longer batch cannot
                    // mix into this animation.
                    File deleteFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/" + radarOrSat);
                    Utils.deleteRecursive(deleteFile);
                    Utils.createWorkingDirectory(radarOrSat);
                    File myFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "/Wind Alert/" + radarOrSat);

                    for (int i = 0; i < aurl.length; i++) {
                        if (running) {
                            String urlAtArray = aurl[i];
                            Log.d("URLs in Array:", urlAtArray);
                            try {
                                URL url = new URL(urlAtArray);
                                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                                c.setRequestMethod("GET");
                                c.connect();
                                // A non-200 reply stops the batch, and error keeps the success
                                // message from being sent.
                                if (c.getResponseCode() != 200) {
                                    Log.e(DownloadFiles.class.getSimpleName(), "status code: " + c.getResponseCode() + ", " + c.getResponseMessage());
                                    error = true;
                                    break;
                                } else {
                                    InputStream inputStream = c.getInputStream();
                                    // Rebuilds the target folder if it has gone missing since it
                                    // was created above.
                                    if (!(myFile.exists())) {
                                        myFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "Wind Alert/" + ((mSettings.isRadar()) ? "radar" : "satellite"));
                                    }
                                    // The file name is the array index, so frame order follows URL
                                    // order. For example, the third URL becomes 2.png.
                                    FileOutputStream outputStream = new FileOutputStream(new File(myFile, i + ".png"));
                                    byte[] buffer = new byte[1024];
                                    while ((count = inputStream.read(buffer)) > -1) {
                                        outputStream.write(buffer, 0, count);
                                    }
                                    inputStream.close();
                                    outputStream.flush();
                                    outputStream.close();
                                    // Secondary progress shows the index of the last finished
                                    // frame.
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
                                // The dialog depends on the exact exception text.
                                if ("No space left on device".equalsIgnoreCase(e.getMessage())) {
                                    AlertDialog.Builder button = new AlertDialog.Builder(getActivity());
                                    button.setTitle("Error");
                                    button.setMessage("Error downloading radar data.  There is no space left on your device.");
                                    button.setPositiveButton(R.string.Yes, null);
                                    button.show();
                                }
                                error = true;
                                threadMsg(false);
                                break;
                            }
                        } else {
                            // After cancel, each remaining index posts a failure and resets the
                            // secondary progress.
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

    public interface OnTaskCompleted {
        void onTaskCompleted(String result);
    }

    /**
     * Marker title is the narrative, plus the notes when present. The snippet is the local time
     * with a GMT offset, or empty when there is no time.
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
            // Groups only two or more reports, and only below zoom 15. At zoom 15 and above every
            // report is drawn on its own.
            return cluster.getSize() > 1 && zoom < 15f;
        }
    }

    /**
     * Params are, in order: center lat, center lon, zoom, width and height. All are put into the
     * query as given.
     */
    private class GetAreaForecastTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // A detached fragment yields null, which onPostExecute ignores.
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

                // An empty model id becomes "-1". A saved last forecast id overrides either value.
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

                // No request is made without an active time step. The result is then null.
                if (isoDate != null) {
                    String wfToken = WFHelper.getInstance().getToken(CalvaRixApplication.getInstance());
                    String urlString = "https://forecast.example/wxengine/rest/model/getAreaForecast?" +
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

                    // Any failure is logged and ends in a null result, not an exception.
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

        /**
         * When cancelled, onPostExecute does not run, so the indicator is hidden here.
         */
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
            // Results that arrive after detach or cancel are dropped.
            if (!isAdded() || isCancelled()) return;

            try {
                if (result != null) {
                    JSONObject res = new JSONObject(result);
                    // "area_forecast" is three levels deep: permutations, then rows, then numbers.
                    // It is copied into nested lists in the same order.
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
                // Runs even after a parse error, so the indicators never stay visible.
                infoProgress.setVisibility(View.GONE);
                hideProgressBar();
            }
        }
    }
}
