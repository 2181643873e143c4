/*
 * Builds calls to the weather REST backend, starts them in the background, and keeps the signed-in
 * user and signed-out favorites in SharedPreferences. Request methods each build a UrlBuilder with
 * a path and query parameters, wrap it in a request task tied to a caller's listener or Handler,
 * and start it on AsyncTask.THREAD_POOL_EXECUTOR, so several requests can run at once and results
 * arrive later. One shared instance is used, and each getInstance call replaces the static Context
 * that all methods use. saveUser writes user state and getUser and isSignedIn read it back; that
 * state decides whether favorites go to the server or to a local JSON list. authUser and
 * checkToken rewrite ad, trial and promo preferences from the server's reply.
 */
package com.calvarix.android.request;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.commonsware.cwac.cache.CacheBase;
import com.derektrauger.library.imaging.ImageManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.braravio.library.data.Profile;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.activity.FeatureTourActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Feedback;
import com.calvarix.android.data.OnsiteReportData;
import com.calvarix.android.data.OnsiteReportPost;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.data.User;
import com.calvarix.android.fragment.PromoFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.interfaces.IAuthentificationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    /**
     * Name of the private preferences file that holds the saved user JSON under currentUser, the
     * token under token, and signed-out favorites under localFavoritesProfile.
     */
    public static final String WFPREFS = "wfPrefs";

    /**
     * Static and overwritten by every getInstance call, so all methods, including Handlers that
     * run later, use whichever Context was passed last. checkToken shows its promo dialog only
     * when this is an AppCompatActivity.
     */
    private static Context context;
    /**
     * Created eagerly at class load; the private constructor and the throwing clone keep it the
     * only instance.
     */
    private static RequestManager instance = new RequestManager();
    /**
     * Spot ids of the latest search, set by callers through setLastSearchIDs. updateCache uses
     * them when it is given null. The array starts empty, so with no favorites and no search,
     * updateCache(null) sends nothing.
     */
    private int[] lastSearchIDs = new int[0];
    /**
     * Written by the Handler in getAlertDevice() when the alert-devices response arrives. Until
     * the first response it stays 0.
     */
    private int alertDeviceId = 0;

    /**
     * Private preferences file and key from which authUser reads the push registration key before
     * passing it to registerDevice.
     */
    private static String KEY = "c2dmPref";
    private static String REGISTRATION_KEY = "registrationKey";
    /**
     * Reassigned by many methods just before use rather than set once. Its value only matters
     * inside the method that last assigned it.
     */
    private SharedPreferences mPreferences;

    private ArrayList<Profile> mProfiles;

    /**
     * Private, so the eager static instance is the only one.
     */
    private RequestManager() {

    }

    public static RequestManager getInstance(Context mContext) {
        context = mContext;
        return instance;
    }

    /**
     * Throws so the singleton can't be copied through clone.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Maps the sort_order_search preference, stored as a numeric string, to the server's sort key.
     * The default "5" gives "wind_speed" and "2" gives "name". Any other number, such as "1",
     * returns null, and callers then send no sort parameter. A non-numeric value makes parseInt
     * throw NumberFormatException up to the caller.
     */
    private String getSearchSortOrder() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String result = null;
        switch (Integer.parseInt(settings.getString("sort_order_search", "5"))) {
            case 2:
                result = "name";
                break;
            case 3:
                result = "provider";
                break;
            case 4:
                result = "rank";
                break;
            case 5:
                result = "wind_speed";
                break;
        }
        return result;
    }

    /**
     * Same kind of mapping for the favorites list, read from profile_view_state with default "6",
     * which gives "user_defined". Value 5 gives "windspeed" here but "wind_speed" in the search
     * mapping. Values outside 2 to 6 return null, so getFavorites then sends no sort.
     */
    private String getFavotiyeSortOrder() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String result = null;
        switch (Integer.parseInt(settings.getString("profile_view_state", "6"))) {
            case 2:
                result = "name";
                break;
            case 3:
                result = "provider";
                break;
            case 4:
                result = "rank";
                break;
            case 5:
                result = "windspeed";
                break;
            case 6:
                result = "user_defined";
                break;
        }
        return result;
    }

    /**
     * Text search with the user's search sort order and 15 results per page. The task is created
     * before the URL is complete, but the URL is only handed over in executeOnExecutor, so
     * parameters added in between are still included.
     */
    public Request getSpotSetBySearch(String query, int spotTypes, SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetBySearch");
        SpotSetRequest request = new SpotSetRequest(context, spotTypes, callback);

        String searchSortOrder;
        url.addParameter("search", query);
        if ((searchSortOrder = getSearchSortOrder()) != null)
            url.addParameter("sort", searchSortOrder);
        url.addParameter("num_per_page", "15");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // mViewMode is read as an int with default 1. Only mode 1 adds the mapSearchRequest flag.
        int viewMode = pref.getInt("mViewMode", 1);
        if (viewMode == 1)
            url.addParameter("mapSearchRequest", "true");

        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * perPage is sent as num_per_page, and page and spotTypes go to SpotSetRequest. Sort is always
     * "star".
     */
    public Request getSpotSetBySearch(String query, int page, int perPage, int spotTypes,
                                      SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetBySearch");

        // search_dist is always 65 here. Unlike the first overload, no sort preference is read and
        // no mapSearchRequest flag is sent, whatever the view mode.
        url.addParameter("num_per_page", perPage).addParameter("search", query)
                .addParameter("sort", "star").addParameterIgnoreReplace("search_dist", "65");

        // This constructor also takes the page number. setWindList is called before
        // executeOnExecutor, so the flag is set before the task starts.
        SpotSetRequest request = new SpotSetRequest(context, true, page, spotTypes, callback);
        request.setWindList(true);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Here perPage is sent as num_per_page, and page and spotTypes go to SpotSetRequest.
     */
    public Request getSpotSetByLocation(String lat, String lon, int page, int perPage,
                                        int spotTypes, SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByLatLon");

        // Uses the same fixed sort and search_dist as the paged search. lat and lon are passed
        // through as the caller's strings without any parsing.
        url.addParameter("num_per_page", perPage).addParameter("sort", "star")
                .addParameterIgnoreReplace("search_dist", "65").addParameter("lat", lat).addParameter("lon", lon);

        SpotSetRequest request = new SpotSetRequest(context, true, page, spotTypes, callback);
        request.setWindList(true);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Keeps only list entries whose item type is 0, casts them to Spot, and sends them in list
     * order for the active profile. Example: items [X, A, B], where X has another type and A and B
     * have type 0, send [A, B].
     */
    public Request sortSpotsInProfileRequest(List<SpotListItem> items) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/sortSpotsInProfile");
        List<Spot> spots = new ArrayList<>();
        for(int i = 0; i < items.size(); i++) {
            if (items.get(i).getListItemType() == 0)
                spots.add((Spot)items.get(i));
        }
        // The active profile id comes from the saved user that getUser reads from preferences at
        // call time.
        SortSpotsRequest request = new SortSpotsRequest(context, getInstance(context).getUser().getActiveProfileId(), spots);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Nearby search around a Location, first page, 10 per page, using the search sort preference.
     * A null location makes getLatitude throw, and the catch then sends 0.0 for both lat and lon.
     */
    public Request getSpotSetByLocation(Location location, int spotTypes,
                                        SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByLatLon");
        SpotSetRequest request = new SpotSetRequest(context, spotTypes, callback);
        try {
            url.addParameter("lat", String.valueOf(location.getLatitude()));
            url.addParameter("lon", String.valueOf(location.getLongitude()));
        } catch (Exception e) {
            url.addParameter("lat", String.valueOf(0.0));
            url.addParameter("lon", String.valueOf(0.0));
        }
        url.addParameter("num_per_page", "10");
        url.addParameterIgnoreReplace("page", "1");
        String searchSortOrder;
        if ((searchSortOrder = getSearchSortOrder()) != null)
            url.addParameter("sort", searchSortOrder);

        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Same as the Location version, but lat and lon come in as strings and no page parameter is
     * sent.
     */
    public Request getSpotSetByLocation(String lat, String lon, int spotTypes,
                                        SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByLatLon");
        SpotSetRequest request = new SpotSetRequest(context, spotTypes, callback);

        url.addParameter("lat", lat);
        url.addParameter("lon", lon);
        url.addParameter("num_per_page", "10");

        String searchSortOrder;
        if ((searchSortOrder = getSearchSortOrder()) != null)
            url.addParameter("sort", searchSortOrder);

        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Spots inside a map viewport at a zoom level. marker_h and marker_w are always 100.
     */
    public Request getSpotSetByZoomLevel(int spotTypes, String latMin, String lonMin, String latMax, String lonMax, String zoom,
                                         SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByZoomLevel");
        SpotSetRequest request = new SpotSetRequest(context, spotTypes, callback);

        url.addParameter("lat_min", latMin);
        url.addParameter("lat_max", latMax);
        url.addParameter("lon_min", lonMin);
        url.addParameter("lon_max", lonMax);
        url.addParameter("zoom", zoom);
        url.addParameter("marker_h", 100);
        url.addParameter("marker_w", 100);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Asks for operational forecasts over the whole globe, centred on the last saved location. If
     * getInstance has never set a Context, it returns null without making a request.
     */
    public Request getAvailableOperationalForecasts(Handler successHandler) {
        if (context == null) {
            return null;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // last_lat and last_lon are stored as floats and default to 0, so with no saved location
        // the centre is 0.0, 0.0.
        float lastKnownLat = settings.getFloat("last_lat", 0);
        float lastKnownLon = settings.getFloat("last_lon", 0);

        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/forecast/getAvailableOperationalForecasts");
        url.addParameter("min_lat", "-90.0");
        url.addParameter("max_lat", "90.0");
        url.addParameter("min_lon", "-180.0");
        url.addParameter("max_lon", "180.0");
        url.addParameter("center_lat", String.valueOf(lastKnownLat));
        url.addParameter("center_lon", String.valueOf(lastKnownLon));
        url.addParameter("type", "all");
        Log.d("ProForecast", "Request URL: " + url.getUrl());

        ProForecastRequest request = new ProForecastRequest(context, successHandler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Returns null if no Context has been set; otherwise asks for the forecast models available
     * for one spot.
     */
    public Request getAvailableModels(int spotId, Handler successHandler) {
        if (context == null) {
            return null;
        }
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/model/getAvailableModelsBySpot");
        url.addParameter("spot_id", String.valueOf(spotId));
        AvailableModelsRequest request = new AvailableModelsRequest(context, successHandler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Returns null if no Context has been set; otherwise fetches the popular search regions and
     * posts the result to successHandler.
     */
    public Request getPopularSearchRegions(Handler successHandler) {
        if (context == null)
            return null;
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/common/getPopularSearchRegions");
        PopularRegionsRequest request = new PopularRegionsRequest(context, successHandler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Human onsite reports inside a viewport, looking back a number of minutes chosen by the
     * onsite_reports_duration preference. imageManager is handed to the request together with the
     * callback.
     */
    public Request getOnsiteReports(String latMin, String lonMin, String latMax, String lonMax, String zoom, ImageManager imageManager,
                                    GetOnsiteReportsRequest.IOnGetOnsiteReportsListener callback) {
        if (context == null)
            return null;
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/report/getOnsiteReportSet");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int timeStartOffset = 0;
        // 2 means 1440 minutes and 1 means 2880. Any other value, including the default 0, means
        // 4320.
        int duration = settings.getInt("onsite_reports_duration", 0);
        if (duration == 2) {
            timeStartOffset = 60 * 24;//1 day
        } else if (duration == 1) {
            timeStartOffset = 60 * 24 * 2;//2 days
        } else {
            timeStartOffset = 60 * 24 * 3;//3 days
        }
        GetOnsiteReportsRequest request = new GetOnsiteReportsRequest(context, imageManager, callback);

        url.addParameter("time_start_offset_minutes", timeStartOffset);

        url.addParameter("report_type", "human");
        url.addParameter("lat_min", latMin);
        url.addParameter("lat_max", latMax);
        url.addParameter("lon_min", lonMin);
        url.addParameter("lon_max", lonMax);
        url.addParameter("zoom", zoom);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Calls getSpotSetByList rather than the lat/lon endpoint, with one entry formatted as
     * lat:lon. Locale.US keeps the decimal point a dot, so 1.5 and -2.25 become
     * "1.500000:-2.250000". The started task is not returned.
     */
    public void getSpotSetByLocation(double lat, double lon,
                                     SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
        String spotList = String.format(Locale.US, "%f:%f", lat, lon);
        url.addParameter("spot_list", spotList);
        SpotSetRequest request = new SpotSetRequest(context, SpotSetRequest.BOTH, callback);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Asks the server to send a password reset token for the username. is_dup_lockout is always 0,
     * and the result goes to the listener.
     */
    public void resetPassword(String username,
                              ResetPassRequest.IOnResetPassRequestListener resetPassRequestListener) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/member/sendPasswordResetToken");

        url.addParameter("wf_username", username);
        url.addParameter("is_dup_lockout", 0);
        ResetPassRequest request = new ResetPassRequest(context, resetPassRequestListener);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Deletes the account named by the saved user, using the given password. The password is
     * percent-encoded with Uri.encode before it is added, as in authUser.
     */
    public void deleteAccount(String password, DeleteAccountRequest.IOnDeleteAccountListener listener) {
        User user = RequestManager.getInstance(context).getUser();
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/member/deleteMember");
        url.addParameter("wf_user", user.getUsername());
        url.addParameter("wf_pass", Uri.encode(password));
        url.addParameter("format", "json");
        DeleteAccountRequest request = new DeleteAccountRequest(context, listener);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Loads the active profile's spots using the favorites sort order. authUser calls it with a
     * null callback after a successful login.
     */
    public Request getFavorites(SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByProfile");
        SpotSetRequest request = new SpotSetRequest(context, SpotSetRequest.BOTH, callback);
        String searchSortOrder;
        if ((searchSortOrder = getFavotiyeSortOrder()) != null)
            url.addParameter("sort", searchSortOrder);
        Log.d("getFavoritesURL", String.valueOf(url.getURI()));
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Asks again for a spot list made of the local favorites followed by the given ids, or by the
     * last search ids when ids is null. Example: local favorites [5] and ids {3, 7} give {5, 3, 7}
     * and spot_list "5,3,7,", with a trailing comma from the loop. If reading the local favorites
     * throws, the inner catch keeps ids as they were. Any other exception is printed by the outer
     * catch.
     */
    public void updateCache(int[] ids) {
        try {
            if (ids == null)
                ids = getLastSearchIDs();
            try {
                ArrayList<Spot> localFavorites = getLocalFavorites();
                // The merged array puts favorites first, then System.arraycopy copies the ids
                // after them.
                int[] tempIds = new int[ids.length + localFavorites.size()];
                for (int i = 0; i < localFavorites.size(); i++)
                    tempIds[i] = localFavorites.get(i).getSpotId();
                System.arraycopy(ids, 0, tempIds, localFavorites.size(), ids.length);
                ids = tempIds;

            } catch (Exception e) {

            }
            // When the merged array is empty, no request is made.
            if (ids.length > 0) {
                // There should be new cache
                CacheBase.DiskCachePolicy policy = new CacheBase.DiskCachePolicy() {
                    public boolean eject(File file) {
                        long now = System.currentTimeMillis();
                        long fileage = now - file.lastModified();

                        long refreshTime = getAutoUpdateTime() * 60 * 1000;
                        return fileage > refreshTime;
                    }
                };
                String list = "";
                for (int i = 0; i < ids.length; i++)
                    list += (ids[i] + ",");
                UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
                url.addParameter("spot_list", list);
                // No listener is passed, so this method gets no callback for the response.
                SpotSetRequest request = new SpotSetRequest(context, SpotSetRequest.BOTH, null);
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a line2 graph sized from the screen. Here the local graphHeight holds the horizontal
     * size and graphWidth the vertical one; they are sent as graph_width and graph_height.
     * Orientation 1 uses the screen width minus 20dp horizontally and the screen height through
     * pixelToDips minus 30 vertically, and asks for the long time range. Any other orientation
     * uses the full width and one of two fixed heights.
     */
    public void getDetailedGraph(int spot_id, int orientation, Handler handler) {
        UrlBuilder graphRequest = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float graphHeight;
        float graphWidth = context.getResources().getDisplayMetrics().heightPixels;
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (orientation == 1) {
            float twentyDpInPixels = dipsToPixel(20.0F);
            graphHeight = screenWidth - twentyDpInPixels;
            graphWidth = pixelToDips(graphWidth) - 30.0F;
            graphRequest.addParameter("time_end_offset_hours", GraphRequest.TIME_OFFSET_LONG);
        } else {
            // Tall screens get the long height. Example: a 1080x2340 pixel screen gives 2340/1080
            // ≈ 2.17 > 1.5, so LONG_GRAPH_HEIGHT; 1200x1600 gives 1.33, so GRAPH_HEIGHT.
            if (graphWidth / screenWidth > 1.5f) {
                graphWidth = GraphRequest.LONG_GRAPH_HEIGHT;
            } else {
                graphWidth = GraphRequest.GRAPH_HEIGHT;
            }
            graphHeight = screenWidth;
        }
        Log.d("CalvaRix", "Getting Graph: " + graphHeight + "x" + graphWidth);
        String colorAxes = GraphRequest.COLOR_AXES;
        // The horizontal size is converted with pixelToDips; the vertical size is sent as already
        // chosen, truncated to int.
        graphRequest.addParameter("spot_id", String.valueOf(spot_id))
                .addParameter("graph_width", String.valueOf((int) pixelToDips(graphHeight)))
                .addParameter("graph_height", String.valueOf((int) graphWidth))
                .addParameter("hide_arrows", GraphRequest.HIDE_ARROWS)
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "line2")
                .addParameter("color_axes", colorAxes)
        ;
        // scale comes from the screen dpi through GraphRequest.getScale, whereas the forecast
        // graph and table images always send "1".
        String scale = GraphRequest.getScale(context.getResources()
                .getDisplayMetrics().densityDpi);
        graphRequest.addParameter("scale", scale);
        Log.d("graphRequest", graphRequest.toString());
        Log.d("graphRequestWidth", String.valueOf(graphHeight));
        Log.d("graphRequestHeight", String.valueOf(graphWidth));

        GraphRequest request = new GraphRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphRequest);
    }

    /**
     * Builds a line1 forecast graph for a spot over a window from startOffsetHours to duration
     * hours. The width follows the same orientation rule as the other graph methods. The height
     * computed here is only logged, because the request always asks for 160 with scale 1.
     */
    public void getForecastGraphImage(int spot_id, boolean isFav, int startOffsetHours,
                                      int duration, int orientation, Handler handler) {
        UrlBuilder graphRequest = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float graphWidth;
        float graphHeight = context.getResources().getDisplayMetrics().heightPixels;
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (orientation == 1) {
            float twentyDpInPixels = dipsToPixel(20.0F);
            graphWidth = screenWidth - twentyDpInPixels;
            graphHeight = pixelToDips(graphHeight) - 30.0F;
        } else {
            if (graphHeight / screenWidth > 1.5f) {
                graphHeight = GraphRequest.LONG_GRAPH_HEIGHT;
            } else {
                graphHeight = GraphRequest.GRAPH_HEIGHT;
            }
            graphWidth = screenWidth;
        }
        Log.d("CalvaRix", "Getting Graph: " + graphWidth + "x" + graphHeight);
        // The id is sent as fav_spot_id when isFav is true and as spot_id otherwise; only one of
        // the two is ever added.
        if (isFav) {
            graphRequest.addParameter("fav_spot_id", String.valueOf(spot_id));
        } else {
            graphRequest.addParameter("spot_id", String.valueOf(spot_id));
        }
        String colorAxes = GraphRequest.COLOR_AXES;
        // graph_width is the pixel value truncated to int and is not passed through pixelToDips,
        // unlike in the scrolling graphs.
        graphRequest.addParameter("graph_width", String.valueOf((int) (graphWidth)))
                .addParameter("graph_height", "160")
                .addParameter("hide_arrows", "true")
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "line1")
                .addParameter("time_start_offset_hours", String.valueOf(startOffsetHours))
                .addParameter("time_end_offset_hours", String.valueOf(duration))
                .addParameter("color_axes", colorAxes)
                .addParameter("event", "spotdetail");
        String scale = "1";
        graphRequest.addParameter("scale", scale);
        Log.d("graphRequest", graphRequest.toString());
        Log.d("graphRequestWidth", String.valueOf(graphWidth));
        Log.d("graphRequestHeight", String.valueOf(graphHeight));

        GraphRequest request = new GraphRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphRequest);
    }

    /**
     * Sizes the image and picks the id parameter the same way as getForecastGraphImage. It asks
     * for a bar graph, takes hide_arrows from GraphRequest, and sends an empty event.
     */
    public void getForecastTableImage(int spot_id, boolean isFav, int startOffsetHours,
                                      int duration, int orientation, Handler handler) {
        UrlBuilder graphRequest = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float graphWidth;
        float graphHeight = context.getResources().getDisplayMetrics().heightPixels;
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (orientation == 1) {
            float twentyDpInPixels = dipsToPixel(20.0F);
            graphWidth = screenWidth - twentyDpInPixels;
            graphHeight = pixelToDips(graphHeight) - 30.0F;
        } else {
            if (graphHeight / screenWidth > 1.5f) {
                graphHeight = GraphRequest.LONG_GRAPH_HEIGHT;
            } else {
                graphHeight = GraphRequest.GRAPH_HEIGHT;
            }
            graphWidth = screenWidth;
        }
        Log.d("CalvaRix", "Getting Graph: " + graphWidth + "x" + graphHeight);

        if (isFav) {
            graphRequest.addParameter("fav_spot_id", String.valueOf(spot_id));
        } else {
            graphRequest.addParameter("spot_id", String.valueOf(spot_id));
        }
        String colorAxes = GraphRequest.COLOR_AXES;
        graphRequest.addParameter("graph_width", String.valueOf((int) (graphWidth))).addParameter("graph_height", "160")
                .addParameter("hide_arrows", GraphRequest.HIDE_ARROWS)
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "bar")
                .addParameter("time_start_offset_hours", String.valueOf(startOffsetHours))
                .addParameter("time_end_offset_hours", String.valueOf(duration))
                .addParameter("color_axes", colorAxes)
                .addParameter("event", "");
        String scale = "1";
        graphRequest.addParameter("scale", scale);
        Log.d("graphRequest", graphRequest.toString());
        Log.d("graphRequestWidth", String.valueOf(graphWidth));
        Log.d("graphRequestHeight", String.valueOf(graphHeight));

        GraphRequest request = new GraphRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphRequest);
    }

    /**
     * Scrolling detail graph: the width sent is 1.25 times the computed width, then converted by
     * pixelToDips. Example: with an orientation other than 1 and a 1080-pixel-wide screen, 1080 ×
     * 1.25 = 1350, and if getScale gave "2" the request asks for 675. The height is the chosen
     * value truncated to int.
     */
    public void getScrollingDetailedGraph(int spot_id, int graphType, boolean isFav, int startOffsetHours,
                                          int duration, int orientation, Handler handler) {
        UrlBuilder graphRequest = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float graphWidth;
        float graphHeight = context.getResources().getDisplayMetrics().heightPixels;
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (orientation == 1) {
            float twentyDpInPixels = dipsToPixel(20.0F);
            graphWidth = screenWidth - twentyDpInPixels;
            graphHeight = pixelToDips(graphHeight) - 30.0F;
        } else {
            if (graphHeight / screenWidth > 1.5f) {
                graphHeight = GraphRequest.LONG_GRAPH_HEIGHT;
            } else {
                graphHeight = GraphRequest.GRAPH_HEIGHT;
            }
            graphWidth = screenWidth;
        }
        Log.d("CalvaRix", "Getting Graph: " + graphWidth + "x" + graphHeight);

        if (isFav) {
            graphRequest.addParameter("fav_spot_id", String.valueOf(spot_id));
        } else {
            graphRequest.addParameter("spot_id", String.valueOf(spot_id));
        }
        String colorAxes = GraphRequest.COLOR_AXES;
        graphRequest.addParameter("graph_width", String.valueOf((int) pixelToDips(graphWidth * 1.25f)))
                .addParameter("graph_height", String.valueOf((int) (graphHeight)))
                .addParameter("hide_arrows", GraphRequest.HIDE_ARROWS)
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "line2")
                .addParameter("time_start_offset_hours", String.valueOf(startOffsetHours))
                .addParameter("time_end_offset_hours", String.valueOf(duration))
                .addParameter("color_axes", colorAxes)
                .addParameter("event", "spotdetail");
        // Only graph types 100 and 101 add show_virtual_obs=true; no other type sends that
        // parameter.
        if (graphType == 100 || graphType == 101) {
            graphRequest.addParameter("show_virtual_obs", "true");
        }

        String scale = GraphRequest.getScale(context.getResources()
                .getDisplayMetrics().densityDpi);
        graphRequest.addParameter("scale", scale);
        Log.d("graphRequest", graphRequest.toString());
        Log.d("graphRequestWidth", String.valueOf(graphWidth));
        Log.d("graphRequestHeight", String.valueOf(graphHeight));

        GraphRequest request = new GraphRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphRequest);
    }

    /**
     * Same graph as getScrollingDetailedGraph, but for a point given by lat and lon instead of a
     * spot id, and never with show_virtual_obs.
     */
    public void getScrollingDetailedGraphByLatLon(double lat, double lon, int startOffsetHours,
                                                  int duration, int orientation, Handler handler) {
        UrlBuilder graphRequest = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float graphWidth;
        float graphHeight = context.getResources().getDisplayMetrics().heightPixels;
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (orientation == 1) {
            float twentyDpInPixels = dipsToPixel(20.0F);
            graphWidth = screenWidth - twentyDpInPixels;
            graphHeight = pixelToDips(graphHeight) - 30.0F;
        } else {
            if (graphHeight / screenWidth > 1.5f) {
                graphHeight = GraphRequest.LONG_GRAPH_HEIGHT;
            } else {
                graphHeight = GraphRequest.GRAPH_HEIGHT;
            }
            graphWidth = screenWidth;
        }
        Log.d("CalvaRix", "Getting Graph: " + graphWidth + "x" + graphHeight);

        // String.valueOf(double) does not depend on the locale, so the decimal separator here is
        // always a dot.
        graphRequest.addParameter("lat", String.valueOf(lat));
        graphRequest.addParameter("lon", String.valueOf(lon));
        String colorAxes = GraphRequest.COLOR_AXES;
        graphRequest.addParameter("graph_width", String.valueOf((int) pixelToDips(graphWidth * 1.25f)))
                .addParameter("graph_height", String.valueOf((int) (graphHeight)))
                .addParameter("hide_arrows", GraphRequest.HIDE_ARROWS)
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "line2")
                .addParameter("time_start_offset_hours", String.valueOf(startOffsetHours))
                .addParameter("time_end_offset_hours", String.valueOf(duration))
                .addParameter("color_axes", colorAxes)
                .addParameter("event", "spotdetail");
        String scale = GraphRequest.getScale(context.getResources()
                .getDisplayMetrics().densityDpi);
        graphRequest.addParameter("scale", scale);
        Log.d("graphRequest", graphRequest.toString());
        Log.d("graphRequestWidth", String.valueOf(graphWidth));
        Log.d("graphRequestHeight", String.valueOf(graphHeight));

        GraphRequest request = new GraphRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphRequest);
    }

    /**
     * Thumbnail graph in raw format. A fixed base size of 1706x800 is scaled by the screen density
     * and rounded to the nearest pixel, and the server scale is always 0.1.
     */
    public void getThumbnailGraph(int spot_id, boolean isFav, Handler handler) {
        UrlBuilder graphThumbnailRequest = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");

        float scale = context.getResources().getDisplayMetrics().density;
        int graphHeight = 800;
        int graphWidth = 1706;
        // Example: density 2.0 gives 1706 × 2 + 0.5 = 3412.5, truncated to 3412, and 800 becomes
        // 1600.
        graphWidth = (int) (graphWidth * scale + 0.5f);
        graphHeight = (int) (graphHeight * scale + 0.5f);
        graphThumbnailRequest.setFormat("raw");
        if (isFav) {
            graphThumbnailRequest.addParameter("fav_spot_id", String.valueOf(spot_id));
        } else {
            graphThumbnailRequest.addParameter("spot_id", String.valueOf(spot_id));
        }
        String colorAxes = GraphRequest.COLOR_AXES;
        graphThumbnailRequest.addParameter("scale", "0.100000")
                .addParameter("spot_types", "1")
                .addParameter("graph_height", String.valueOf(graphHeight))
                .addParameter("graph_width", String.valueOf(graphWidth))
                .addParameter("hide_arrows", "true")
                .addParameter("color_bg", GraphRequest.COLOR_BG)
                .addParameter("color_axes", colorAxes)
        ;
        Log.d("thumbnailGraph", graphThumbnailRequest.getURI().toString());
        GraphRequest request = new GraphRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphThumbnailRequest);
    }

    /**
     * Asks for a 320x45 banner. The keyword after the comma comes from the saved user's primary
     * activity. If no user is saved, getUser also starts a background token fetch.
     */
    public void getNewAd(Handler handler) {
        UrlBuilder adUrl = new UrlBuilder(context, "/wxengine/rest/ad/getBannerAd");
        adUrl.addParameter("what", "_320x45," + AdRequest.getKeywordByActivity(getUser().getPrimaryActivity()));
        Log.d("CalvaRix", "BANNER URL " + adUrl.getURI().toString());
        AdRequest request = new AdRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adUrl);
    }

    /**
     * Same as getNewAd, but for an 85x320 tower banner.
     */
    public void getNewTowerAd(Handler handler) {
        UrlBuilder adUrl = new UrlBuilder(context, "/wxengine/rest/ad/getBannerAd");
        adUrl.addParameter("what", "_85x320," + AdRequest.getKeywordByActivity(getUser().getPrimaryActivity()));
        Log.d("CalvaRix", "BANNER URL " + adUrl.getURI().toString());
        AdRequest request = new AdRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adUrl);
    }

    /**
     * Tells the server to drop the current session token and posts the result to the given
     * Handler; logout is its caller here.
     */
    public void purgeToken(Handler responeHandler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/session/purgeToken");
        PurgeTokenRequest request = new PurgeTokenRequest(context, responeHandler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Signs in, and on success saves the user and rebuilds local state from the reply bundle. The
     * Handler is built with no Looper argument, so it binds to the calling thread's Looper.
     * authUser must therefore be called on a thread that has one, such as the main thread, and
     * handleMessage runs there.
     */
    public void authUser(String username, String password, final IAuthentificationListener listener) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/session/authUser");
        url.addParameter("wf_user", username);
        url.addParameter("wf_pass", Uri.encode(password));
        android.os.Handler responeHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // what 0 is success and 1 is failure; any other value does nothing.
                    case 0:
                        Bundle data = msg.getData();
                        Gson gson = new Gson();

                        // Get my user object our
                        Log.d("MESSAGE ", "GET DATA received");
                        User user = new User();
                        user.setUsername(data.getString("username"));
                        user.setAccessLevel(data.getInt("access_level"));
                        user.setEmail(data.getString("email"));
                        user.setMemberLevelName(data.getString("member_level_name"));
                        user.setMemberLevel(data.getString("member_level"));
                        // member_id arrives as an int in this bundle and is stored as a string;
                        // checkToken reads it as a string instead.
                        user.setMemberId(String.valueOf(data.getInt("member_id")));
                        user.setZip(data.getInt("zip"));
                        user.setToken(data.getString("token"));
                        user.setActiveProfileId(data.getInt("profile_id"));
                        user.setShowAds(data.getString("show_ads"));

                        // The user is saved before the favorites below are pushed, because
                        // addSpotToProfile calls isSignedIn, which reads the saved user to choose
                        // between the server and the local list.
                        saveUser(user);
                        try {
                            // The order of these checks matters: default_ads_toggle_state first
                            // sets show_ads to 1 or 0, then show_ads "false" forces 0, then
                            // can_toggle_ads "false" forces 1, and the last matching check wins.
                            // Example: state "1", show_ads "false", can_toggle_ads "true" leaves
                            // "0". A missing key gives null, the call on it throws, and the catch
                            // skips the remaining checks.
                            if (data.getString("default_ads_toggle_state").equalsIgnoreCase("1")) {
                                SharedPreferences sharedPrefs = PreferenceManager
                                        .getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("show_ads", "1");
                                editor.commit();
                            } else {
                                SharedPreferences sharedPrefs = PreferenceManager
                                        .getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("show_ads", "0");
                                editor.commit();
                            }
                            if (data.getString("show_ads").equalsIgnoreCase("false")) {
                                SharedPreferences sharedPrefs = PreferenceManager
                                        .getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("show_ads", "0");
                                editor.commit();
                            }
                            if (data.getString("can_toggle_ads").equalsIgnoreCase("false")) {
                                SharedPreferences sharedPrefs = PreferenceManager
                                        .getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("show_ads", "1");
                                editor.commit();
                            }
                        } catch (Exception e) {
                        }
                        //set all favorites to default profile
                        String[] projection = new String[]{"_id", "name"};
                        // Reads every spot marked is_favorite in the local provider into an array
                        // indexed by cursor position. addSpotsToProfile then sends them to the
                        // active profile, one request per spot.
                        Cursor c = context.getContentResolver().query(Spot.Spots.CONTENT_URI, projection, "is_favorite = 1", null, null);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                Spot[] spotArr = new Spot[c.getCount()];
                                int idIdx = c.getColumnIndex("_id");
                                int nameIdx = c.getColumnIndex("name");
                                if (c.moveToFirst()) {
                                    do {
                                        Spot spot = new Spot();
                                        spot.setSpotId(c.getInt(idIdx));
                                        spot.setName(c.getString(nameIdx));
                                        spotArr[c.getPosition()] = spot;
                                    } while (c.moveToNext());
                                }
                                addSpotsToProfile(spotArr);
                            }
                            // The cursor is closed whether or not it had rows.
                            c.close();
                        }

                        // After login, updateCache(null) asks again for local favorites plus the
                        // last search ids, and getFavorites reloads the profile list. Both start
                        // in the background without waiting.
                        updateCache(null);
                        getFavorites(null);
                        // Sure cases
                        if (listener != null)
                            listener.loginSuccess();
                        // The toast uses the static context, so it shows on whichever Context was
                        // last passed to getInstance.
                        Toast.makeText(context, context.getResources().getString(R.string.SuccessfullySignedIn),
                                Toast.LENGTH_LONG).show();
                        try {
                            SharedPreferences settings = PreferenceManager
                                    .getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = settings.edit();

                            // trial_msg is always written, as an empty string when the key is
                            // absent, so an older message does not remain.
                            if (data.getString("trial_msg") != null) {
                                editor.putString("trial_msg", data.getString("trial_msg"));
                            } else {
                                editor.putString("trial_msg", "");
                            }

                            editor.commit();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The push key saved under REGISTRATION_KEY in the c2dmPref file is
                            // registered for the newly signed-in account. Any exception here is
                            // only printed.
                            mPreferences = context.getSharedPreferences(
                                    KEY, Context.MODE_PRIVATE);
                            String registrationKey = mPreferences.getString(REGISTRATION_KEY, "");
                            Log.d("Alerts", "C2DM-RegKey: " + registrationKey);
                            RequestManager.getInstance(context).registerDevice(registrationKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        // Failure cases
                        if (listener != null)
                            listener.loginFailed();
                        Toast.makeText(context, context.getResources().getString(R.string.UnsuccessfullySignedIn),
                                Toast.LENGTH_LONG).show();
                        break;
                }

            }
        };
        AuthUserRequest request = new AuthUserRequest(context, responeHandler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return;

    }

    /**
     * True when the date falls on the current day, month and year of the default Calendar. The
     * promo logic passes new Date(0) when no date has been saved, which counts as today only if
     * the device clock is on that day.
     */
    public static boolean isToday(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar cDate = Calendar.getInstance();
        cDate.setTime(date);

        return (today.get(Calendar.DAY_OF_MONTH) == cDate
                .get(Calendar.DAY_OF_MONTH)
                && today.get(Calendar.MONTH) == cDate.get(Calendar.MONTH) && today
                .get(Calendar.YEAR) == cDate.get(Calendar.YEAR));
    }

    /**
     * Compares now with the creation time plus 10520064000 ms, which is about 121.8 days. The
     * argument is in milliseconds since the epoch. Example: a creation time of 0 returns true once
     * currentTimeMillis reaches 10520064000.
     */
    public static boolean isFourMonths(long userCreatedDate) {
        long fourMonthInMillies = 10520064000L;

        return System.currentTimeMillis() >= userCreatedDate + fourMonthInMillies;
    }

    /**
     * Checks the saved token with the server. what 0 refreshes the saved user, the User provider
     * row, the ad settings, the trial message and the promo state. what 2 fetches a new token on a
     * new thread, because getWfToken waits for its request. Other values do nothing. As in
     * authUser, the Handler binds to the calling thread's Looper.
     */
    public void checkToken(final IAuthentificationListener listener) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/session/checkToken");
        android.os.Handler responeHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // values is the row for the User provider, and user below is the object
                        // saved to preferences. zip goes into values as a string but into user as
                        // an int.
                        ContentValues values = new ContentValues();
                        Bundle data = msg.getData();
                        values.put("username", data.getString("username"));
                        values.put("access_level", data.getInt("access_level"));
                        values.put("email", data.getString("email"));
                        values.put("member_level_name", data.getString("member_level_name"));
                        values.put("member_level", data.getString("member_level"));
                        values.put("member_id", data.getString("member_id"));
                        values.put("zip", data.getString("zip"));
                        values.put("token", data.getString("token"));
                        values.put("profile_id", data.getInt("profile_id"));
                        values.put("show_ads", data.getString("show_ads"));

                        // Get my user object our
                        User user = new User();
                        user.setUsername(data.getString("username"));
                        user.setAccessLevel(data.getInt("access_level"));
                        user.setEmail(data.getString("email"));
                        user.setMemberLevelName(data.getString("member_level_name"));
                        user.setMemberLevel(data.getString("member_level"));
                        user.setMemberId(data.getString("member_id"));
                        user.setZip(data.getInt("zip"));
                        user.setToken(data.getString("token"));
                        user.setActiveProfileId(data.getInt("profile_id"));
                        user.setShowAds(data.getString("show_ads"));

                        // Last check
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        SharedPreferences sharedPrefs = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
                        String userObjStr = sharedPrefs.getString("currentUser", null);
                        if (userObjStr != null) {
                            com.braravio.library.data.User savedUser = gson.fromJson(sharedPrefs.getString("currentUser", null), com.braravio.library.data.User.class);
                            // If the saved user has a nonzero profile id and the server also sends
                            // a nonzero one, the saved id is kept. Example: saved "12" and server
                            // 5 give 12. A saved "0", or a server 0, keeps the server's value.
                            if (savedUser.getActiveProfileId() != null && user.getActiveProfileId() != 0 && Integer.parseInt(savedUser.getActiveProfileId()) != 0 && !Objects.equals(savedUser.getActiveProfileId(), Integer.valueOf(user.getActiveProfileId()))) {
                                user.setActiveProfileId(Integer.parseInt(savedUser.getActiveProfileId()));
                            }
                        }
                        saveUser(user);

                        // Same overrides as in authUser, without the default_ads_toggle_state
                        // step: show_ads "false" writes 0, then can_toggle_ads "false" writes 1.
                        try {
                            if (data.getString("show_ads").equalsIgnoreCase("false")) {
                                SharedPreferences sharedPrefs2 = PreferenceManager
                                        .getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPrefs2.edit();
                                editor.putString("show_ads", "0");
                                editor.commit();
                            }
                            if (data.getString("can_toggle_ads").equalsIgnoreCase("false")) {
                                SharedPreferences sharedPrefs2 = PreferenceManager
                                        .getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPrefs2.edit();
                                editor.putString("show_ads", "1");
                                editor.commit();
                            }
                        } catch (Exception e) {
                        }
                        // The three ad flags go into values only after the preference step, so the
                        // provider row gets them even if that step threw.
                        values.put("show_ads_toggle", data.getString("show_ads_toggle"));
                        values.put("default_ads_toggle_state", data.getString("default_ads_toggle_state"));
                        values.put("can_toggle_ads", data.getString("can_toggle_ads"));
                        try {
                            // Deletes all rows before inserting, so the table holds a single user
                            // row. If either call fails, the error is logged and the rest of the
                            // handler still runs.
                            context.getContentResolver().delete(User.Users.CONTENT_URI, null, null);
                            context.getContentResolver().insert(User.Users.CONTENT_URI, values);
                        } catch (Exception e) {
                            Log.e("RequestManager", "Failed to write user data to DB", e);
                        }
                        try {

                            SharedPreferences settings = PreferenceManager
                                    .getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = settings.edit();

                            if (data.getString("trial_msg") != null) {
                                editor.putString("trial_msg", data.getString("trial_msg"));
                            } else {
                                editor.putString("trial_msg", "");
                            }

                            editor.commit();

                            // A non-empty msg_msg is stored and may be shown. A missing or empty
                            // msg_msg clears the stored promo through clearPromoPrefs.
                            if (data.getString("msg_msg") != null) {
                                if (data.getString("msg_msg").length() > 0) {
                                    Log.d("CalvaRix", "before alert dialog call");
                                    // TextUtils.join below throws on a null array, so a message
                                    // with no action arrays ends in the outer catch before the
                                    // promo fields are stored.
                                    String[] buttonLabels = data.getStringArray("msg_action_labels");
                                    String[] buttonTypes = data.getStringArray("msg_action_types");
                                    String[] buttonUrls = data.getStringArray("msg_action_urls");

                                    String msgId = data.getString("msg_id");
                                    Log.d("CalvaRix", "promo MSG_ID key=msg_id value=" + msgId);
                                    SharedPreferences promoPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    String oldMsgId = promoPrefs.getString("promo_msg_id", "");
                                    // A new or changed msg_id resets promoMessageCount to "0"; the
                                    // id itself is saved just below.
                                    if(oldMsgId.isEmpty() || !oldMsgId.equals(msgId))
                                        promoPrefs.edit().putString("promoMessageCount", "0").apply();

                                    SharedPreferences.Editor editorPromoPrefs = promoPrefs.edit();
                                    editorPromoPrefs.putString("promo_msg_id", msgId != null ? msgId : "");
                                    editorPromoPrefs.putString("promo_msg_title", data.getString("msg_title") != null ? data.getString("msg_title") : "");
                                    editorPromoPrefs.putString("promo_msg_msg", data.getString("msg_msg"));
                                    // Button data is stored joined with "||"; for example, labels
                                    // {"OK", "Later"} become "OK||Later".
                                    editorPromoPrefs.putString("promo_msg_labels", TextUtils.join("||", buttonLabels));
                                    editorPromoPrefs.putString("promo_msg_types", TextUtils.join("||", buttonTypes));
                                    editorPromoPrefs.putString("promo_msg_urls", TextUtils.join("||", buttonUrls));
                                    editorPromoPrefs.apply();

                                    String msgCount;
                                    SharedPreferences promoMsgLog = PreferenceManager.getDefaultSharedPreferences(context);
                                    Date date = new Date();
                                    // promoMessageShownDate defaults to 0, the epoch, so the first
                                    // run counts as not today.
                                    boolean isToday = isToday(new Date(promoMsgLog.getLong("promoMessageShownDate", 0)));

                                    // On a new day the shown counter is cleared. apply updates the
                                    // in-memory preferences at once, so the read just below
                                    // already sees the empty value.
                                    if (!isToday)
                                        promoMsgLog.edit().putString("promoMessageShownTotal", "").apply();

                                    msgCount = promoMsgLog.getString("promoMessageShownTotal", "");

                                    // At most two promo displays per day
                                    if ((isToday && (msgCount.equals("1") || msgCount.equals("")))
                                            || !isToday) {
                                        // Trace: the first display of the day sees "" and writes
                                        // "1", the second sees "1" and writes "2", and a third
                                        // sees "2" and is skipped. The counter goes up even when
                                        // the checks below show no dialog.
                                        SharedPreferences.Editor logEditor = promoMsgLog.edit();
                                        logEditor.putLong("promoMessageShownDate", date.getTime()).apply();

                                        if ("".equals(msgCount))
                                            logEditor.putString("promoMessageShownTotal", "1").apply();
                                        else
                                            logEditor.putString("promoMessageShownTotal", "2").apply();

                                        // The dialog appears only when the static context is an
                                        // AppCompatActivity, the feature tour is not active, and
                                        // no fragment tagged "promo" is already present, so
                                        // repeated token checks don't stack dialogs.
                                        if(context instanceof AppCompatActivity && !FeatureTourActivity.isActive) {
                                            AppCompatActivity activity = (AppCompatActivity) context;

                                            FragmentManager fm = activity.getSupportFragmentManager();
                                            Fragment promo = fm.findFragmentByTag("promo");
                                            if(promo == null)
                                                PromoFragment.newInstance(data.getString("msg_title"),
                                                            data.getString("msg_msg"),
                                                            buttonLabels,
                                                            buttonTypes,
                                                            buttonUrls).show(fm, "promo");
                                        }
                                    }
                                } else {
                                    // clearPromoPrefs blanks the stored promo text but leaves the
                                    // daily display counters.
                                    clearPromoPrefs();
                                }
                            }
                            else {
                                clearPromoPrefs();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Log.d("TOKEN ", "CASE 2 ");
                        // getWfToken blocks while its request runs, so it runs on a new thread
                        // instead of the Handler's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getWfToken();
                            }
                        }).start();
                        break;
                }

            }
        };
        CheckTokenRequest request = new CheckTokenRequest(context, responeHandler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        return;

    }

    /**
     * Purges the token. When the reply has what 1, it sets signed_in to "false" and asks the
     * listener to reload its preference data; any other code changes nothing.
     */
    private void logout(final IAuthentificationListener settingsFragment) {
        // Make a call to purge token on the RequestManager
        RequestManager manager = getInstance(context);
        Handler purgeHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        SharedPreferences sharedPrefs = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("signed_in", "false");
                        editor.commit();
                        if (settingsFragment != null)
                            settingsFragment.loadPreferencesData();
                        break;
                }

            }
        };
        manager.purgeToken(purgeHandler);

        return;
    }

    /**
     * Adds each spot with its own Handler, which only logs the outcome: what 1 means added and 2
     * means failed. Each call starts a separate request, so they can finish in any order. An
     * exception during the loop stops the remaining spots and is printed.
     */
    protected void addSpotsToProfile(final Spot[] passed) {
        try {
            for (final Spot spot : passed) {
                addSpotToProfile(spot, new Handler() {
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 1:
                                try {
                                    Log.d("CalvaRix", "Added " + spot.getName() + " to favorites");
                                } catch (Exception e) {
                                }
                                break;
                            case 2:
                                try {
                                    Log.e("CalvaRix", "Failed to add " + spot.getName() + " to favorites");
                                } catch (Exception e) {
                                }
                                break;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blanks the six promo text keys in one apply. The counters and dates that limit displays are
     * left as they are.
     */
    private void clearPromoPrefs() {
        SharedPreferences promoPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editorPromoPrefs = promoPrefs.edit();
        editorPromoPrefs.putString("promo_msg_id", "");
        editorPromoPrefs.putString("promo_msg_title", "");
        editorPromoPrefs.putString("promo_msg_msg", "");
        editorPromoPrefs.putString("promo_msg_labels","");
        editorPromoPrefs.putString("promo_msg_types","");
        editorPromoPrefs.putString("promo_msg_urls","");
        editorPromoPrefs.apply();
    }

    /**
     * Runs TokenRequest on the calling thread and waits for its result. getUser and checkToken's
     * case 2 call it from a new worker thread.
     */
    public boolean getWfToken() {
        Log.d("CalvaRix", "No token found! Trying to get one and store it.");
        TokenRequest tokenRequest = new TokenRequest();
        // result is null, or has no wf_token, when the request fails; both cases return false
        // without changing stored data.
        JSONObject result = tokenRequest.execute(context);
        if (result != null && result.has("wf_token")) {
            try {
                Log.d("CalvaRix", "Received a new Token! trying to store it.");
                Log.d("CalvaRix ", "Received wf_user " + result.getJSONObject("wf_user"));
                String token = result.get("wf_token").toString();

                SharedPreferences prefs = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The token is committed on its own first; saveUser below writes it again together
                // with the user JSON.
                prefsEditor.putString("token", token).commit();

                JSONObject u = result.getJSONObject("wf_user");
                User user = new User();
                user.setToken(token);
                user.setAccessLevel(u.getInt("access_level"));
                user.setUsername(u.getString("wf_username"));
                // Only access_level and wf_username are required. getInt and getString throw
                // JSONException when they are missing, which returns false after the token has
                // already been stored. The other fields use opt methods with empty or zero
                // defaults.
                user.setEmail(u.optString("email"));
                user.setMemberLevelName(u.optString("member_level_name"));
                user.setMemberLevel(u.optString("member_level"));
                user.setMemberId(String.valueOf(u.optInt("member_id")));
                user.setActiveProfileId(u.optInt("active_profile_id"));
                user.setZip(u.optInt("zip"));
                // is_ambassador counts as true only when it equals 1; a missing key gives 0 and
                // false.
                user.setAmbassador(u.optInt("is_ambassador", 0) == 1);
                user.setAmbassadorLink(u.optString("ambassador_link", ""));
                saveUser(user);
                return true;
            } catch (JSONException e) {
                Log.e("CalvaRix", "RequestManager->getWfToken(): result has no key 'wf_token'!", e);
                return false;
            }
        } else {
            Log.d("CalvaRix", "Something was wrong with the request answer...");
            return false;
        }
    }

    /**
     * Rebuilds a User from the JSON that saveUser stored, taking the token from its own entry.
     * With no Context, or no saved user, it returns an empty User at once and starts getWfToken on
     * a new thread; only a later call sees the filled user. Parse errors are logged and the partly
     * filled User is returned. Each call also rewrites show_ads from the saved ad flags.
     */
    public User getUser() {

        // Now we need to find if we have a user
        User user = new User();
        if (context != null) {
            mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        } else {
            mPreferences = null;
        }
        if (mPreferences != null) {
            String previous = mPreferences.getString("currentUser", "");
            // if we have a saved current user then we want to parse it and get a user object
            if (previous.equals("")) {
                // No saved user yet: fetch a token in the background
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getWfToken();
                    }
                });
                worker.start();
            } else {
                Gson gson = new Gson();

                String token = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE).getString("token", "");
                JSONObject userObj;
                try {
                    // The keys read below have to match the JSON that saveUser writes with Gson.
                    userObj = new JSONObject(previous);
                    user.setToken(token);
                    user.setAccessLevel(userObj.getInt("accessLevel"));
                    user.setUsername(userObj.getString("username"));
                    user.setEmail(userObj.optString("email"));
                    user.setMemberLevelName(userObj.optString("memberLevelName"));
                    user.setMemberLevel(userObj.optString("memberLevel"));
                    // memberId may have been saved as a number or as a string. optInt gives 0 for
                    // a non-numeric value, so that case falls back to the string. Example: 4321
                    // becomes "4321", and "abc" stays "abc".
                    if (userObj.optInt("memberId") == 0) {
                        user.setMemberId(userObj.optString("memberId"));
                    } else {
                        user.setMemberId(String.valueOf(userObj.optInt("memberId")));
                    }
                    // activeProfileId may be a number, the string "null", or a numeric string;
                    // anything that can't be parsed becomes 0. A JSON null is not a String, so it
                    // goes through optInt and also becomes 0. A missing key makes get throw, and
                    // the catch below returns the user as filled so far.
                    Object obj = userObj.get("activeProfileId");
                    if (obj instanceof String) {
                        if (obj.equals("null")) {
                            user.setActiveProfileId(0);
                        } else {
                            try {
                                user.setActiveProfileId(Integer.parseInt((String) obj));
                            } catch (NumberFormatException e) {
                                user.setActiveProfileId(0);
                            }
                        }
                    } else {
                        user.setActiveProfileId(userObj.optInt("activeProfileId"));
                    }
                    // canAdsToggle false forces show_ads to "1", and then showAds false forces
                    // "0". Example: both false leave "0". Both default to true when missing, and
                    // then nothing is written.
                    Boolean canToggleAds = userObj.optBoolean("canAdsToggle", true);
                    if (canToggleAds) {
                        user.setCanToggleAds("true");
                    } else {
                        user.setCanToggleAds("false");
                        SharedPreferences sharedPrefs = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("show_ads", "1");
                        editor.commit();
                    }
                    if (userObj.optBoolean("showAds", true)) {
                        user.setShowAds("true");
                    } else {
                        user.setShowAds("false");
                        SharedPreferences sharedPrefs = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("show_ads", "0");
                        editor.commit();
                    }
                } catch (Throwable t) {
                    Log.e("saved Request Manager ", "Could not parse malformed JSON: " + t);
                }
            }

        } else { // we need to call getWfToken to see what going on
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    getWfToken();
                }
            });
            worker.start();
        }
        return user;
    }

    /**
     * Serializes the whole User with nulls kept and commits synchronously, so any later getUser
     * call sees it as soon as this returns.
     */
    public void saveUser(User user) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit().putString("currentUser", gson.toJson(user));
        // getUser reads the token from its own entry, so a token that comes with the user is
        // stored there too.
        if (user.getToken() != null && !user.getToken().isEmpty())
            editor.putString("token", user.getToken());
        editor.commit();
    }

    /**
     * True only when the token entry is non-empty.
     */
    public boolean hasToken() {
        mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        String token = mPreferences.getString("token", "");
        return token != null && !token.equals("");

    }

    /**
     * For a signed-out user the spot is appended to the JSON list in localFavoritesProfile; for a
     * signed-in user a server request adds it to the active profile. The local path doesn't check
     * for duplicates, so adding the same spot twice stores it twice. A null callback is replaced
     * by one that toasts the spot name and the current profile name, or "Favorites" when no name
     * is set.
     */
    public void addSpotToProfile(final Spot spot, Handler callback) {
        Log.d("AddRemove", String.valueOf(spot.getSpotId()));
        if (!isSignedIn()) {
            mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
            String previous = mPreferences.getString("localFavoritesProfile", "");
            if (previous.equals("")) {
                List<Spot> list = new ArrayList<Spot>();
                list.add(spot);
                // serializeSpecialFloatingPointValues lets Gson write NaN or infinite float fields
                // of a Spot instead of throwing.
                String json = new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(list);
                mPreferences.edit().putString("localFavoritesProfile", json).commit();

            } else {
                List<Spot> list = new ArrayList<Spot>();
                Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
                list = gson.fromJson(mPreferences.getString("localFavoritesProfile", ""), new TypeToken<List<Spot>>() {
                }.getType());
                list.add(spot);
                String json = gson.toJson(list);
                mPreferences.edit().putString("localFavoritesProfile", json).commit();
            }
        } else {
            UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/addSpotToProfile");
            url.addParameter("spot_id", String.valueOf(spot.getSpotId()));
            // getUser is read again here, so the profile id is whatever is saved at the time of
            // the call.
            url.addParameter("profile_id", getInstance(context).getUser().getActiveProfileId());
            if(callback == null)
                callback = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String profileName = UniversalMapFragment.activeProfileName;
                        if (TextUtils.isEmpty(profileName))
                            profileName = "Favorites";
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 1:
                                Toast.makeText(context, "Added " + spot.getName() + " to " + profileName,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(context, "Failed to add " + spot.getName() + " to " + profileName,
                                        Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
            };

            AddRemoveFavoriteRequest request = new AddRemoveFavoriteRequest(context, callback);
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Adds an arbitrary point as a new favorite named from its coordinates. It always goes to the
     * server, with no signed-in check. Example: 1.5 and -2.25 give the name "(1.5000,-2.2500)",
     * formatted with Locale.US.
     */
    public void addSpotToProfileByLatLon(double lat, double lon, Handler callback) {
        String spotName = String.format(Locale.US,"(%.4f,%.4f)", lat, lon);
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/addSpotToProfile");
        url.addParameter("name", spotName);
        url.addParameter("lat", lat);
        url.addParameter("lon", lon);
        url.addParameter("profile_id", getInstance(context).getUser().getActiveProfileId());
        if(callback == null)
            callback = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String profileName = UniversalMapFragment.activeProfileName;
                    if (TextUtils.isEmpty(profileName))
                        profileName = "Favorites";
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 1:
                            Toast.makeText(context, "Added " + spotName + " to " + profileName,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(context, "Failed to add " + spotName + " to " + profileName,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            };

        AddRemoveFavoriteRequest request = new AddRemoveFavoriteRequest(context, callback);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Signed out: rewrites the local list without any entry whose spot id matches, so duplicates
     * are removed together; with no saved list it does nothing. Signed in: sends the active
     * profile, the spot id and the spot's favorite entry id to the server. The default Handler
     * toasts only on what 1.
     */
    public void removeSpotFromProfile(final Spot spot, Handler callback) {
        if (!isSignedIn()) {
            mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
            String previous = mPreferences.getString("localFavoritesProfile", "");
            if (!previous.equals("")) {
                List<Spot> list = new ArrayList<Spot>();
                Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
                list = gson.fromJson(mPreferences.getString("localFavoritesProfile", ""), new TypeToken<List<Spot>>() {
                }.getType());
                List<Spot> tempList = new ArrayList<Spot>();
                for (Spot item : list) {
                    if (item.getSpotId() != spot.getSpotId())
                        tempList.add(item);
                }
                String json = gson.toJson(tempList);
                mPreferences.edit().putString("localFavoritesProfile", json).commit();
            }
        } else {
            UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/removeSpotFromProfile");
            url.addParameter("profile_id", getInstance(context).getUser().getActiveProfileId());
            url.addParameter("spot_id", String.valueOf(spot.getSpotId()));
            url.addParameter("fav_spot_id", String.valueOf(spot.getFavSpotId()));
            if(callback == null)
                callback = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String profileName = UniversalMapFragment.activeProfileName;
                        if (TextUtils.isEmpty(profileName))
                            profileName = "Favorites";
                        super.handleMessage(msg);
                        switch (msg.what) {

                            case 1:
                                Toast.makeText(context, "Removed " + spot.getName() + " from " + profileName,
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                };
            AddRemoveFavoriteRequest request = new AddRemoveFavoriteRequest(context, callback);
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network. The NullPointerException
     * that follows is caught, and the method returns false.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return connMgr.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads from the local provider only. On a miss, a request starts with no listener and null is
     * returned.
     */
    public Spot getSpotById(int spotId) {
        return getSpotById(spotId, null);
    }

    /**
     * Always asks the server for the one spot and never checks the local provider.
     */
    public void requestSpotById(int spotId, SpotSetRequest.IOnSpotSetRequestListener listener) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
        url.addParameter("spot_list", String.valueOf(spotId));
        SpotSetRequest request = new SpotSetRequest(context, SpotSetRequest.BOTH, listener);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Returns the cached Spot when the provider has a row for spotId. Otherwise it starts a server
     * request whose result goes to listener and returns null at once, so callers must handle null
     * and wait for the listener. A null cursor returns null and starts no request.
     */
    public Spot getSpotById(int spotId, SpotSetRequest.IOnSpotSetRequestListener listener) {
        Cursor c = context.getContentResolver().
                query(ContentUris.withAppendedId(Spot.CONTENT_URI, spotId),
                        null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                Spot spot = new Spot();
                spot.populateFromCursor(c);
                c.close();
                return spot;
            } else {
                c.close();
                //invoke web request
                UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
                url.addParameter("spot_list", String.valueOf(spotId));
                SpotSetRequest request = new SpotSetRequest(context, SpotSetRequest.BOTH, listener);
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
        return null;
    }

    /**
     * Always fetches from the server. The provider query is opened and closed without being read,
     * and the started task is returned.
     */
    public SpotSetRequest getSpotByIdAsync(int spotId, SpotSetRequest.IOnSpotSetRequestListener listener) {
        Cursor c = context.getContentResolver().
                query(ContentUris.withAppendedId(Spot.CONTENT_URI, spotId),
                        null, null, null, null);
        if (c != null)
            c.close();

        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
        url.addParameter("spot_list", String.valueOf(spotId));
        SpotSetRequest request = new SpotSetRequest(context, SpotSetRequest.BOTH, listener);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return request;
    }

    /**
     * Returns the signed-out favorites, or an empty list when nothing is stored or the JSON can't
     * be parsed. Each call parses a new list from preferences, so changing the list does not
     * change what is stored.
     */
    public ArrayList<Spot> getLocalFavorites() {
        mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        String previous = mPreferences.getString("localFavoritesProfile", "");
        if (previous.equals("")) {
            return new ArrayList<Spot>();
        }
        try {
            return new Gson().fromJson(mPreferences.getString("localFavoritesProfile", ""), new TypeToken<List<Spot>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            return new ArrayList<Spot>();
        } catch (JsonIOException e) {
            return new ArrayList<Spot>();
        } catch (JsonParseException e) {
            return new ArrayList<Spot>();
        }
    }

    /**
     * Keeps the caller's array itself; changes the caller makes to it later show up in
     * updateCache.
     */
    public void setLastSearchIDs(int[] lastSearchIDs) {
        this.lastSearchIDs = lastSearchIDs;
    }

    public int[] getLastSearchIDs() {
        return lastSearchIDs;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. Example: 20dp at density 2.75 gives
     * 55 + 0.5, truncated to 55.
     */
    int dipsToPixel(float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Divides by the value GraphRequest.getScale returns for the screen dpi, parsed with
     * Float.valueOf. Example: if getScale returned "2", 1080 pixels would become 540. A
     * non-numeric scale would throw NumberFormatException.
     */
    float pixelToDips(float pixel) {
        final float scale = context.getResources().getDisplayMetrics().density;
        float dp = pixel
                / Float.valueOf(GraphRequest.getScale(context
                .getResources().getDisplayMetrics().densityDpi));
        return dp;
    }

    /**
     * Signed in means the saved user has a nonzero access level and a username that is not "Guest"
     * in any letter case. getUser never returns null here, and every call may start a background
     * token fetch when no user is saved.
     */
    public boolean isSignedIn() {
        User user = getUser();
        if (user != null && user.getAccessLevel() != 0 && !"Guest".equalsIgnoreCase(user.getUsername())) {
            return true;
        }
        return false;
    }

    /**
     * auto_refresh is stored as a string of minutes, default "15"; parseInt throws on a
     * non-numeric value.
     */
    private int getAutoUpdateTime() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        int minPreference = Integer.parseInt(sPref.getString("auto_refresh",
                "15"));
        return minPreference;
    }

    /**
     * Creates a profile with the given name. The default Handler reports only failure (what 2),
     * with a toast and a log line.
     */
    public void addProfile(String name, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/addProfile");
        url.addParameter("name", name);
        if(handler == null)
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 2:
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.FailedToAddNewProfile),
                                    Toast.LENGTH_LONG).show();
                            Log.d("CalvaRix", "Failed to add " + name + " to profiles");
                            break;
                    }
                }
            };
        AddRemoveProfileRequest request = new AddRemoveProfileRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * The context parameter hides the static field, so this method and its default Handler use the
     * Context passed in.
     */
    public void deleteProfile(final Context context, String profile_id, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/deleteProfile");
        url.addParameter("profile_id", profile_id);
        if (handler == null)
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 2:
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.FailedToAddNewProfile),
                                    Toast.LENGTH_LONG).show();
                            Log.d("CalvaRix", "Failed to  delete the profile.");
                            break;
                    }
                }
            };
        AddRemoveProfileRequest requestDeletedProfile = new AddRemoveProfileRequest(context, handler);
        requestDeletedProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Signs up a new member. newsletter is sent as "true" or "false", app_account_token only when
     * it is given, and activity only when primary_activity is saved.
     */
    public void createFreeAccount(String email, String password, Boolean sendNewsletter, String appAccountToken, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/member/addMember");
        url.addParameter("email", email);
        url.addParameter("password", password);
        url.addParameter("newsletter", sendNewsletter.toString());
        if (appAccountToken != null)
            url.addParameter("app_account_token", appAccountToken);
        Log.d("NEW ACCOUNT ", "Creating account");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String activity = prefs.getString("primary_activity", null);
        if (activity != null)
            url.addParameter("activity", activity);

        SignUpFreeRequest request = new SignUpFreeRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * The new email is sent both as email_new and as wf_username_new, the old one as wf_username,
     * and the saved primary activity is added when present.
     */
    public void updateUserAccount(String newEmail, String oldEmail, String password, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/member/updateAccount");
        url.addParameter("email_new", newEmail);
        url.addParameter("wf_password", password);
        url.addParameter("wf_username", oldEmail);
        url.addParameter("wf_username_new", newEmail);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String activity = prefs.getString("primary_activity", null);
        if (activity != null)
            url.addParameter("activity", activity);

        UpdateUserRequest request = new UpdateUserRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Sends a new alert for a spot. A wind max of 9999 is sent as the literal string "null", and
     * days and directions are joined by Util.createStringList. trigger 1 means "Average" and any
     * other value means "Gust". model_ids is sent only when it is non-empty.
     */
    public void addAlert(Alert newAlert, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/addAlert");
        url.addParameter("alert_devices", newAlert.getAlertDeviceId());
        url.addParameter("end_time", newAlert.getToTime());
        url.addParameter("start_time", newAlert.getFromTime());
        url.addParameter("directions", Util.createStringList(newAlert.getDirections()));
        url.addParameter("days", Util.createStringList(newAlert.getDays()));
        url.addParameter("frequency", String.valueOf(newAlert.getFrequency()));

        if (newAlert.getWindMax() == 9999) {
            url.addParameter("max_threshold", "null");
        } else {
            url.addParameter("max_threshold", newAlert.getWindMax());
        }
        url.addParameter("min_threshold", newAlert.getWindMin());
        url.addParameter("trigger", newAlert.getTrigger() == 1 ? "Average" : "Gust");
        url.addParameter("spot_id", String.valueOf(newAlert.getSpotId()));

        if (newAlert.getModels() != null && !newAlert.getModels().isEmpty()) {
            url.addParameter("model_ids", newAlert.getModels());
        }

        // is_extended_fx is "true" only for the exact string "Extended"; any other range,
        // including null, sends "false".
        url.addParameter("is_extended_fx", "Extended".equals(newAlert.getModelRange()) ? "true" : "false");
        Log.d("Alerts", url.getURI().toString());

        AddAlertRequest request = new AddAlertRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Same parameters as addAlert, but the alert is identified by alert_id instead of spot_id, and
     * AddAlertRequest handles the reply.
     */
    public void updateAlert(Alert alert, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/updateAlert");
        url.addParameter("alert_devices", alert.getAlertDeviceId());
        url.addParameter("end_time", alert.getToTime());
        url.addParameter("start_time", alert.getFromTime());
        url.addParameter("directions", Util.createStringList(alert.getDirections()));
        url.addParameter("days", Util.createStringList(alert.getDays()));
        url.addParameter("frequency", String.valueOf(alert.getFrequency()));

        if (alert.getWindMax() == 9999) {
            url.addParameter("max_threshold", "null");
        } else {
            url.addParameter("max_threshold", alert.getWindMax());
        }
        url.addParameter("min_threshold", alert.getWindMin());
        url.addParameter("trigger", alert.getTrigger() == 1 ? "Average" : "Gust");
        url.addParameter("alert_id", String.valueOf(alert.getAlertId()));

        if (alert.getModels() != null && !alert.getModels().isEmpty()) {
            url.addParameter("model_ids", alert.getModels());
        }

        url.addParameter("is_extended_fx", "Extended".equals(alert.getModelRange()) ? "true" : "false");
        Log.d("Alerts", url.getURI().toString());

        AddAlertRequest request = new AddAlertRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Deletes one alert by id and posts the outcome to handler.
     */
    public void removeAlert(int alertId, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/deleteAlert");
        url.addParameter("alert_id", String.valueOf(alertId));
        Log.d("Alerts", url.getURI().toString());
        RemoveAlertRequest request = new RemoveAlertRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * enabled is sent as "true" or "false".
     */
    public void changeAlertStatus(int alertId, boolean enabled, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/changeAlertStatus");
        url.addParameter("alert_id", String.valueOf(alertId));
        url.addParameter("enabled", String.valueOf(enabled));
        Log.d("Alerts", url.getURI().toString());
        ChangeAlertStatusRequest request = new ChangeAlertStatusRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public int getAlertDevice() {
        // When the response arrives, the Handler runs on the caller's Looper thread and stores the
        // id in alertDeviceId.
        Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // AlertDevicesRequest always puts an AlertDevice in msg.obj.
                Integer deviceId = ((AlertDevice) msg.obj).getId();
                Log.d("CalvaRix", "DeviceID: " + deviceId);
                alertDeviceId = deviceId;
            }

        };
        getAlertDevice(handler);
        // Returns the last known id; the request above updates it asynchronously
        return alertDeviceId;
    }

    /**
     * Fetches the account's alert devices and posts the result to handler.
     */
    public void getAlertDevice(Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/getAlertDevices");

        AlertDevicesRequest request = new AlertDevicesRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Asks for the alerts of the given device type ids. The local Handler only logs, and it treats
     * what 1 as success.
     */
    public void getAlerts(String deviceTypeId) {

        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/getAlerts");
        url.addParameter("device_type_ids", deviceTypeId);

        Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        Log.d("Alerts", "getAlertsSuccess");
                        break;
                    default:
                        Log.d("Alerts", "getAlertsFailed");
                        break;
                }
            }

        };

        AlertRequest request = new AlertRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Registers the push key with the server, prefixed with "GCM_". Here what 0 counts as success,
     * while getAlerts counts 1.
     */
    public void registerDevice(String registrationKey) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/registerAndroidToken");
        url.addParameter("android_token", "GCM_" + registrationKey);

        Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        Log.d("Alerts", "registerDeviceSuccess");
                        break;
                    default:
                        Log.d("Alerts", "registerDeviceFailed");
                        break;
                }
            }

        };

        RegisterDeviceRequest request = new RegisterDeviceRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Same as registerDevice, but against the unregister endpoint; RegisterDeviceRequest still
     * handles the reply.
     */
    public void unregisterDevice(String registrationKey) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/unregisterAndroidToken");
        url.addParameter("android_token", "GCM_" + registrationKey);

        Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        Log.d("Alerts", "unregisterDeviceSuccess");
                        break;
                    default:
                        Log.d("Alerts", "unregisterDeviceFailed");
                        break;
                }
            }

        };

        RegisterDeviceRequest request = new RegisterDeviceRequest(context, handler);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * The report data is wrapped in an OnsiteReportPost and given to the request together with the
     * listener.
     */
    public void postOnsiteReport(OnsiteReportData data,
                                 PostOnsiteReportRequest.IOnRequestPostedListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/collection/onsiteReport");
        PostOnsiteReportRequest request = new PostOnsiteReportRequest(context,
                new OnsiteReportPost(data), callback);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Sends feedback with no callback, so the caller gets no result back.
     */
    public void postFeedback(Feedback feedback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/forecast/addFeedback");
        FeedbackRequest request = new FeedbackRequest(context, feedback);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

}
