/*
 * Builds a spot-set query, sends it through the base request and turns the reply's
 * data_names/data_values arrays into Spot objects that are both reported to a listener and written
 * into the Spot content provider. The spotTypes code given to a constructor sets three flags that
 * choose the spot_types parameter and which local favorites get merged for signed-out users. The
 * path of the first UrlBuilder selects the branch: signed-out profile requests are answered from
 * local favorites with no network call, search and wind-list requests report search info, and the
 * rest go straight to parsing. Listener callbacks are made from inside doInBackground.
 */
package com.calvarix.android.request;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvarix.android.SpotTransformer;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.UniversalMapFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotSetRequest extends Request {

    // Constants used for get either obs(0) or now cast(1)
    public static final int OBSERVATION = 0;
    public static final int NOWCAST = 1;
    /**
     * Requests observation and nowcast spots together.
     */
    public static final int BOTH = 2;
    public static final int SUCCESS = 1;
    public static final int FAILED = 0;

    /**
     * onInfoLoaded receives {lat, lon, accuracy, spotCount} in that order, or four zeros when the
     * search status is not success.
     */
    public interface IOnSpotSetRequestListener {
        void onSpotsLoaded(List<Spot> spots);
        void onSpotLoadFailed();
        void onInfoLoaded(double[] searchResult);
        void onSpotMarkerLoaded(Spot spot);
    }

    /**
     * When true, search info is reported and parsing still continues, and the local-favorites
     * merge is skipped.
     */
    private boolean isWindList = false;
    private boolean isNowcast = false;
    private boolean isObs = false;
    /**
     * Sent as include_nowcast_obs, 1 when true and 0 otherwise.
     */
    private boolean getNowcastValues = false;
    private IOnSpotSetRequestListener listener;

    /**
     * When true the stored page is written with addParameterIgnoreReplace; when false the builder
     * gets page "1" through addParameter, so the stored page is not used.
     */
    private boolean overwritePage;
    private String page;

    /**
     * overwritePage stays false here, so requests made with this constructor ask for page "1".
     */
    public SpotSetRequest(Context context, int spotTypes, IOnSpotSetRequestListener listener) {
        super(context);
        this.listener = listener;
        setupNowcastValues(spotTypes);
        page = "1";
    }

    public SpotSetRequest(
            Context context,
            boolean overwritePage,
            int page,
            int spotTypes,
            IOnSpotSetRequestListener listener
    ) {
        super(context);
        this.listener = listener;
        setupNowcastValues(spotTypes);
        this.overwritePage = overwritePage;
        this.page = String.valueOf(page);
    }

    /**
     * Any value other than BOTH, NOWCAST or OBSERVATION behaves like OBSERVATION. For example
     * NOWCAST sets isNowcast true and isObs false, which later yields spot_types "100,101".
     */
    private void setupNowcastValues(int spotTypes) {
        switch (spotTypes) {
            case BOTH:
                isNowcast = true;
                isObs = true;
                getNowcastValues = true;
                break;
            case NOWCAST:
                isNowcast = true;
                isObs = false;
                getNowcastValues = true;
                break;
            case OBSERVATION:
                isNowcast = false;
                isObs = true;
                getNowcastValues = false;
                break;
            default:
                isNowcast = false;
                isObs = true;
                getNowcastValues = false;
        }
    }

    public void setWindList(boolean isWindList) {
        this.isWindList = isWindList;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {

        // The string "35" followed by the last digit of the length of each of thirteen Build
        // strings, giving fifteen characters; a BOARD of length 12, for instance, contributes "2".
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
            (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) +
            (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
            (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) +
            (Build.TYPE.length() % 10) + (Build.USER.length() % 10);

        //get app version
        String vName;
        PackageInfo pInfo = null;
        // The version name is sent as wa_ver, or "UNKNOWN" when the package lookup fails.
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            vName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            vName = "UNKNOWN";
        }

        if (overwritePage) {
            params[0].addParameterIgnoreReplace("page", page);
        } else {
            params[0].addParameter("page", "1");
        }
        // All of these go onto the first builder only; later elements of params are never touched
        // here.
        params[0]
                .addParameter("units_wind", getSpeedUnit())
                .addParameter("units_temp", getTemperatureUnit())
                .addParameter("units_distance", getDistanceUnit())
                .addParameter("device_id", m_szDevIDShort)
                .addParameter("device_type", "Android")
                .addParameter("include_spot_products", "true")
                .addParameter("device_os", android.os.Build.VERSION.RELEASE)
                .addParameter("wa_ver", vName);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The activity parameter is added only when the primary_activity preference has been set.
        String userActivity = prefs.getString("primary_activity", null);
        if(userActivity != null) {
            params[0].addParameter("activity", userActivity);
        }

        // Observation only gives "1", nowcast only gives "100,101", both gives "1,100,101"; the
        // same type codes drive the favorites merge below.
        if (!isNowcast) {
            params[0].addParameter("spot_types", "1");
        } else if (!isObs) {
            params[0].addParameter("spot_types", "100,101");
        } else {
            params[0].addParameter("spot_types", "1,100,101");
        }

        params[0].addParameter("include_nowcast_obs", getNowcastValues?1:0);

        // Static flag, written before any network call: false for the search and lat/lon paths,
        // true for every other path.
        UniversalMapFragment.refreshAds = !(params[0].getPath().equals("/wxengine/rest/spot/getSpotSetBySearch") ||
                params[0].getPath().equals("/wxengine/rest/spot/getSpotSetByLatLon"));

        // Read once and reused below, both for marking favorites and for merging them.
        boolean signedIn = RequestManager.getInstance(getContext()).isSignedIn();
        // A signed-out profile request is answered from local favorites alone and returns null
        // without contacting the server.
        if(!signedIn && params[0].getPath().equals("/wxengine/rest/spot/getSpotSetByProfile")){
            ArrayList<Spot> spots = RequestManager.getInstance(getContext()).getLocalFavorites();
            if(listener != null) {
                listener.onSpotsLoaded(spots);
            }
            return null;
        }

        // When this is null, all parsing is skipped and null is returned.
        JSONObject response = super.doInBackground(params);
        JSONArray spotValues, spotNames;
        List<Spot> favorites;

        Log.d("CalvaRixURL", params[0].getURI().toString());

        if (response != null) {
            try {
                // An invalid token triggers getWfToken and a failure callback, while any other
                // non-success code only reports failure. Neither branch returns, so processing
                // below continues with the same response.
                JSONObject status = (JSONObject) response.get("status");
                if (status.getInt("status_code") == STATUS_INVALID_TOKEN) {
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS CODE "
                            + status.getInt("status_code"));
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS MSG: "
                            + status.getString("status_message"));
                    Log.d("CalvaRix", "spot request get token");
                    RequestManager.getInstance(getContext()).getWfToken();

                    if (listener != null && !isCancelled()) {
                        listener.onSpotLoadFailed();
                    }
                } else if(status.getInt("status_code") != STATUS_SUCCESS){
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS CODE "
                            + status.getInt("status_code"));
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS MSG: "
                            + status.getString("status_message"));
                    if (listener != null && !isCancelled()) {
                        listener.onSpotLoadFailed();
                    }
                }

                // Save Profile Name
                if (params[0].getPath().equals("/wxengine/rest/spot/getSpotSetByProfile")) {
                    // get throws when "profile" is missing, which lands in the JSONException
                    // handler and reports onSpotLoadFailed.
                    JSONObject profile = (JSONObject) response.get("profile");
                    Log.d("CalvaRixProfile", "Active Profile Name: " + profile.getString("name"));
                    UniversalMapFragment.activeProfileName = profile.getString("name");
                }

                // Entered for the search path or a wind list, but info is reported only when the
                // URI carries mapSearchRequest=true or isWindList is set.
                if (params[0].getPath().equals("/wxengine/rest/spot/getSpotSetBySearch") || isWindList) {
                    Log.d("url", params[0].getURI().toString());
                    if (params[0].getURI().toString().contains("mapSearchRequest=true") || isWindList) {
                        Log.d("search string", "true");

                        // Checks the base class's status code; on non-success the listener gets
                        // four zeros and nothing further is parsed or stored.
                        if (getStatusCode() != STATUS_SUCCESS) {

                            if (listener != null && !isCancelled()) {
                                listener.onInfoLoaded(new double[]{0, 0, 0, 0});
                            }

                            return null;
                        }

                        double searchLat = response.getDouble("search_lat");
                        double searchLon = response.getDouble("search_lon");
                        int spotCount = response.getInt("spot_count");
                        int accuracy = response.getInt("accuracy");

                        // Note the order: accuracy sits before spotCount, although both are read
                        // in the opposite order.
                        double[] searchValues = new double[]{searchLat, searchLon, accuracy, spotCount};

                        if (listener != null && !isCancelled()) {
                            listener.onInfoLoaded(searchValues);
                        }

                        // Map searches stop after reporting info; wind lists fall through to spot
                        // parsing.
                        if (!isWindList) {
                            return null;
                        }
                    }
                }
                int i = 0;
                // Each element of data_values is one row zipped with data_names, e.g. names
                // ["name","lat"] and row ["Pier",1.5] give {"name":"Pier","lat":1.5}.
                spotValues = response.getJSONArray("data_values");
                spotNames = response.getJSONArray("data_names");

                Log.d("CalvaRix", "Number of search results: " + spotValues.length());

                // Save search coordinates to open a wind list.
                if (response.has("search_lat") && response.has("search_lon")) {
                    double searchLat = response.getDouble("search_lat");
                    double searchLon = response.getDouble("search_lon");
                    if (searchLat != 0 && searchLon != 0 && getContext() != null) {
                        Log.d("CalvaRix ", "search save lat " + searchLat);
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                .putInt("wind_list_mode", 2)
                                .putFloat("last_lat", (float) searchLat)
                                .putFloat("last_lon", (float) searchLon)
                                .putString("searchTerm", "")
                                .apply();
                    }
                }

                // Loaded once and used both to mark favorites and to merge them for signed-out
                // users.
                favorites = RequestManager.getInstance(getContext()).getLocalFavorites();
                JSONObject currSpot;
                // Timestamps that fail this pattern fall back to setTimestampByString with the raw
                // text.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                Spot spot;
                // Sized for every row; inserts counts how many leading slots are filled.
                ContentValues buffer[] = new ContentValues[spotValues.length()];
                int inserts = 0;
                ArrayList<Spot> spots = new ArrayList<>(spotValues.length());

                for (i = 0; i < spotValues.length(); i++) {
                    currSpot = spotValues.getJSONArray(i).toJSONObject(spotNames);
                    // A failure here only leaves this spot out of the reported list; its database
                    // row is still written below.
                    try {
                        spot = new Spot();
                        spot.setWindDirectionTxt(currSpot.optString("dir_text"));
                        spot.setName(currSpot.optString("name"));
                        spot.setSourceMessage(currSpot.optString("source_message"));
                        spot.setSpotMessage(currSpot.optString("spot_message"));
                        spot.setStatusMessage(currSpot.optString("status_message"));
                        // Product ids
                        JSONArray jArray = currSpot.optJSONArray("spot_product_ids");
                        List<String> products = new ArrayList<>();
                        if (jArray != null) {
                            for (int x = 0; x < jArray.length(); x++) {
                                products.add(jArray.getString(x));
                            }
                        }
                        spot.setProductIds(products);

                        try {
                            spot.setTimestamp(formatter.parse(currSpot.optString("timestamp")));
                        } catch (ParseException e) {
                            spot.setTimestampByString(currSpot.optString("timestamp"));
                        }
                        spot.setFavSpotId(currSpot.optInt("fav_spot_id", 0));
                        spot.setSpotId(currSpot.optInt("spot_id"));
                        spot.setWindDirectionDeg(currSpot.optInt("dir"));
                        spot.setFavoriteSortOrder(currSpot.optInt("fav_sort_order"));
                        spot.setProvider(currSpot.optInt("provider"));
                        spot.setRank(currSpot.optInt("spot_rank"));
                        spot.setRegionId(currSpot.optInt("region_id"));
                        spot.setStatusID(currSpot.optInt("spot_status"));
                        spot.setType(currSpot.optInt("type"));
                        // Defaults to 999.99 when absent or non-numeric, the same default stored
                        // in wind_speed_average.
                        spot.setWindSpeedAvg(currSpot.optDouble("avg", 999.99));
                        spot.setWindSpeedGust(currSpot.optDouble("gust"));
                        spot.setLatitude(currSpot.optDouble("lat"));
                        spot.setLongitude(currSpot.optDouble("lon"));
                        spot.setWindSpeedLull(currSpot.optDouble("lull"));
                        spot.setWaveHeight(currSpot.optDouble("wave_height"));
                        spot.setWavePeriod(currSpot.optDouble("wave_period"));
                        spot.setAirTemp(currSpot.optDouble("atemp"));
                        spot.setWaterTemp(currSpot.optDouble("wtemp"));
                        spot.setPressure(currSpot.optDouble("pres"));
                        spot.setDistance(currSpot.optDouble("distance"));
                        spot.setCalvaRixActive(currSpot.optBoolean("wind_alert_active"));
                        spot.setCalvaRixExists(currSpot.optBoolean("wind_alert_exists"));
                        spot.setFavorite(currSpot.optBoolean("is_favorite"));
                        spot.setUpgradeAvailable(currSpot.optBoolean("upgrade_available"));
                        // getString throws when wind_desc or current_time_local is missing,
                        // dropping the spot from the list, while the row below uses optString for
                        // wind_desc.
                        spot.setWindDesc(currSpot.getString("wind_desc"));
                        // The last-observation time is set only when the key is present and not
                        // JSON null.
                        if (!currSpot.isNull("last_wind_ob_utc")){
                            spot.setLastWindObTimestamp(currSpot.getLong("last_wind_ob_utc"));
                        }
                        spot.setCurrentLocalTime(currSpot.getString("current_time_local"));
                        spots.add(spot);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Populate ContentValues object
                    ContentValues values = new ContentValues();
                    // Built outside the inner try: a missing name, spot_id, spot_status, type, lat
                    // or lon throws JSONException here, leaving the loop for the outer handler so
                    // that the remaining rows are neither stored nor reported.
                    values.put("wind_direction_text", currSpot.optString("dir_text"));
                    values.put("name", currSpot.getString("name"));
                    values.put("source_message", currSpot.optString("source_message"));
                    values.put("spot_message", currSpot.optString("spot_message"));
                    values.put("status_message", currSpot.optString("status_message"));
                    values.put("timestamp", currSpot.optString("timestamp"));
                    values.put("wind_desc", currSpot.optString("wind_desc"));
                    values.put("fav_spot_id", currSpot.optInt("fav_spot_id", 0));
                    // spot_id becomes the row's _id, which is also the id appended to the update
                    // URI.
                    values.put("_id", currSpot.getInt("spot_id"));
                    values.put("wind_direction_deg", currSpot.optInt("dir"));
                    values.put("favorite_sort_order", currSpot.optInt("fav_sort_order"));
                    values.put("provider", currSpot.optInt("provider", 0));
                    // A null or absent rank is stored as 0.
                    values.put("rank", currSpot.isNull("spot_rank")?0:currSpot.getInt("spot_rank"));
                    values.put("region_id", currSpot.optInt("region_id"));
                    values.put("status_id", currSpot.getInt("spot_status"));
                    values.put("spot_type", currSpot.getInt("type"));
                    values.put("wind_speed_average", currSpot.optDouble("avg", 999.99));
                    values.put("wind_speed_gust", currSpot.optDouble("gust"));
                    values.put("latitude", currSpot.getDouble("lat"));
                    values.put("longitude", currSpot.getDouble("lon"));
                    values.put("wind_speed_lull", currSpot.optDouble("lull"));
                    values.put("wave_height", currSpot.optDouble("wave_height"));
                    values.put("wave_period", currSpot.optDouble("wave_period"));
                    values.put("air_temperature", currSpot.optDouble("atemp"));
                    values.put("water_temperature", currSpot.optDouble("wtemp"));
                    values.put("pressure", currSpot.optDouble("pres"));
                    values.put("distance", currSpot.optDouble("distance", 0));
                    values.put("alert_active", currSpot.optBoolean("wind_alert_active"));
                    values.put("alert_exists", currSpot.optBoolean("wind_alert_exists"));
                    values.put("is_favorite", currSpot.optBoolean("is_favorite"));
                    values.put("upgrade_available", currSpot.optBoolean("upgrade_available"));
                    values.put("last_wind_ob_utc", currSpot.optLong("last_wind_ob_utc", 0));

                    // Signed-out users keep favorites locally, so a row is flagged is_favorite
                    // when its spot_id matches one of them.
                    if (!signedIn) {
                        for (Spot fav : favorites) {
                            if (fav.getSpotId() == currSpot.getInt("spot_id")) {
                                values.put("is_favorite", true);
                                break;
                            }
                        }
                    }

                    // Spots of the active profile are always stored as favorites
                    if (params[0].getPath().equals("/wxengine/rest/spot/getSpotSetByProfile")) {
                        values.put("is_favorite", true);
                    }

                    // The row is updated first; when no row matched, it is queued for bulk insert,
                    // except for list requests, which only update existing rows.
                    Uri dbEntry = ContentUris.withAppendedId(Spot.CONTENT_URI, currSpot.getInt("spot_id"));
                    int rows = getContext().getContentResolver().update(dbEntry, values, null, null);
                    if (rows < 1 && !params[0].getPath().equals("/wxengine/rest/spot/getSpotSetByList")) {
                        buffer[inserts++] = values;
                    }
                }

                Log.d("counter3", "breakpoint");

                // copyOf trims the buffer to the filled prefix; with 5 rows of which 2 were
                // updated, 3 are inserted.
                getContext().getContentResolver().bulkInsert(Spot.Spots.CONTENT_URI, Arrays.copyOf(buffer, inserts));

                Log.d("Alerts", params[0].getURI().toString());

                // Starts from the parsed spots; favorites may be appended below.
                List<Spot> filterToShow = new ArrayList<>();

                if (params[0].getPath().equals("/wxengine/rest/spot/getSpotSetBySearch") ||
                        params[0].getPath().equals("/wxengine/rest/spot/getSpotSetByLatLon") ||
                        params[0].getPath().equals("/wxengine/rest/spot/getSpotSetByZoomLevel")) {
                    for (Spot spotSearch : spots) {
                        filterToShow.add(spotSearch);
                    }
                } else {
                    for (Spot spotSearch : spots) {
                        filterToShow.add(spotSearch);
                    }
                }

                // For signed-out users outside wind lists, local favorites whose type matches the
                // requested spot_types codes (1 for observation, 100 or 101 for nowcast) are
                // appended.
                if(!signedIn) {
                    if (!isWindList) {
                        if (!isNowcast) {
                            for (Spot spotSearch : favorites) {
                                if (spotSearch.getType() == 1) {
                                    filterToShow.add(spotSearch);
                                }
                            }
                        } else if(!isObs) {
                            for (Spot spotSearch : favorites) {
                                if (spotSearch.getType() == 100 || spotSearch.getType() == 101) {
                                    filterToShow.add(spotSearch);
                                }
                            }
                        } else {
                            for (Spot spotSearch : favorites) {
                                filterToShow.add(spotSearch);
                            }
                        }
                    }
                }

                // Alert requests also publish the transformed spot list through the static
                // AllAlertsFragment.activeAlerts.
                if (params[0].getURI().toString().contains("alertRequest=true")) {
                    Log.d("Alerts", "activeAlertsAssigned");
                    AllAlertsFragment.activeAlerts = SpotTransformer.transformList(spots);
                }

                // Results are reported only when the task has not been cancelled.
                if (listener != null && !isCancelled()) {
                    listener.onSpotsLoaded(filterToShow);
                }
            } catch (JSONException je) {
                // Unlike the other failure paths, this one reports without checking isCancelled.
                if (listener != null) {
                    listener.onSpotLoadFailed();
                }
                Log.e("CalvaRix", "SpotSetRequest: JSON Exception", je);
            }
        }
        // The raw response, or null, is handed on to onPostExecute.
        return response;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(JSONObject result) {
        // Observers of the spots URI are told to reload once the background writes are done.
        context.getContentResolver().notifyChange(Spot.Spots.CONTENT_URI, null);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(JSONObject result) {
        super.onCancelled(result);
        // With the listener cleared, every later callback guarded by a listener != null check is
        // skipped.
        listener = null;
    }
}
