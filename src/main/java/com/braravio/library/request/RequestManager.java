package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.braravio.library.WFHelper;

import java.util.HashMap;

/**
 * The library's entry point: each call starts one of the library's requests on
 * AsyncTask.THREAD_POOL_EXECUTOR and returns at once; the result reaches the handler.
 */
public class RequestManager {
    /**
     * The spot type of tide stations in a spot set.
     */
    public static final String SPOT_TYPES_TIDE = "200";

    private static final RequestManager instance = new RequestManager();

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * Checks the stored token; what is the status code and obj the token (renewed when it was
     * invalid).
     */
    public void checkToken(Context context, String apiKey, Handler handler) {
        new CheckTokenRequest(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                apiKey, WFHelper.getInstance().getToken(context));
    }

    /**
     * obj is a Profiles.
     */
    public void getProfiles(Context context, String apiKey, String token, Handler handler) {
        new GetProfilesRequest(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey, token);
    }

    /**
     * obj is a Profiles holding the one profile, when it exists.
     */
    public void getProfileById(Context context, String apiKey, String token, Handler handler, int profileId) {
        new GetProfilesRequest(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey, token,
                String.valueOf(profileId));
    }

    /**
     * Saves a container in a profile; obj is a Boolean.
     */
    public void addContainerToProfile(Context context, String apiKey, String token, Handler handler, int profileId,
                                      String containerTypeId, String options, String name) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("profile_id", String.valueOf(profileId));
        params.put("container_type_id", containerTypeId);
        params.put("options", options);
        params.put("name", name);
        new AddContainerToProfileRequest(context, handler, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                apiKey, token);
    }

    /**
     * Saves the map as a "Map" container; params holds profile_id, container_type_id, options and
     * name. obj is a Boolean.
     */
    public void saveActiveMapContainer(Context context, String apiKey, String token, Handler handler,
                                       HashMap<String, String> params) {
        new AddContainerToProfileRequest(context, handler, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                apiKey, token);
    }

    /**
     * obj is a list whose element 1 is the ModelData. The running task is returned so it can be
     * cancelled.
     */
    public AsyncTask getModelDataByLatLon(Context context, String apiKey, double lat, double lon, int modelId,
                                          Handler handler) {
        return new GetModelDataRequest(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey,
                WFHelper.getInstance().getToken(context), String.valueOf(lat), String.valueOf(lon),
                String.valueOf(modelId));
    }

    /**
     * The tide stations nearest a point; obj is a list whose element 1 is the ArrayList of Spots.
     */
    public void getTideSpotSetByLatLon(Context context, String apiKey, double lat, double lon, Handler handler) {
        new SpotSetRequest(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey,
                WFHelper.getInstance().getToken(context), String.valueOf(lat), String.valueOf(lon), SPOT_TYPES_TIDE);
    }
}
