/*
 * Gson fills the object from the configuration JSON, binding each field to its snake_case key
 * through @SerializedName. Each getter turns a missing key into a fresh empty collection, so
 * callers can look up entries without null checks. That empty collection is not stored back, so
 * anything written into it is lost.
 */
package com.calvarix.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's remote configuration (config_url): ids of the web pages the app opens, per
 * environment, and the user tips to show. A key missing from the JSON reads as an empty map.
 */
public class WfApiConfig {
    /**
     * With Object values, Gson by default reads JSON numbers as Double and nested objects as maps,
     * so callers must cast each value they read.
     */
    @SerializedName("complete_report_cb")
    private Map<String, Object> completeReportCB;
    @SerializedName("live_wind_cb")
    private Map<String, Object> liveWindCB;
    @SerializedName("storm_center_cb")
    private Map<String, Object> stormCenterCB;
    @SerializedName("storm_track_cb")
    private Map<String, Object> stormTrackCB;
    @SerializedName("storm_center_cb_dev")
    private Map<String, Object> stormCenterCBDev;
    @SerializedName("storm_track_cb_dev")
    private Map<String, Object> stormTrackCBDev;
    @SerializedName("pro_forecast")
    private Map<String, Object> proForecast;
    /**
     * Tip ids, read from a JSON array of numbers.
     */
    @SerializedName("user_tips")
    private ArrayList<Integer> userTips;

    public Map<String, Object> getCompleteReportCB() {
        return orEmpty(completeReportCB);
    }

    public Map<String, Object> getLiveWindCB() {
        return orEmpty(liveWindCB);
    }

    public Map<String, Object> getStormCenterCB() {
        return orEmpty(stormCenterCB);
    }

    public Map<String, Object> getStormTrackCB() {
        return orEmpty(stormTrackCB);
    }

    public Map<String, Object> getStormCenterCBDev() {
        return orEmpty(stormCenterCBDev);
    }

    public Map<String, Object> getStormTrackCBDev() {
        return orEmpty(stormTrackCBDev);
    }

    public Map<String, Object> getProForecast() {
        return orEmpty(proForecast);
    }

    public ArrayList<Integer> getUserTips() {
        // An empty list is created on each call while the key is absent.
        return userTips != null ? userTips : new ArrayList<Integer>();
    }

    private static Map<String, Object> orEmpty(Map<String, Object> map) {
        return map != null ? map : new HashMap<String, Object>();
    }
}
