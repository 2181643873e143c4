/*
 * Runs the base request's background work, turns the "daily" object of its JSON reply into a
 * ProForecast and posts it to the Handler given at construction as a Message's obj. The forecast
 * is null when the reply or its "daily" object is missing or when parsing throws, so the handler
 * must accept a null obj. The method itself returns null, so the result reaches callers only
 * through the Handler.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvarix.android.data.ProForecast;

import org.json.JSONObject;

public class SingleProForecastRequest extends Request {

    /**
     * Receives the parsed forecast; it must be non-null because doInBackground posts to it on
     * every path.
     */
    private Handler mHandler;

    public SingleProForecastRequest(Context context, Handler handler){
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... builder) {
        ProForecast forecast = null;

        try {
            JSONObject result = super.doInBackground(builder);
            if (result != null) {
                JSONObject daily = result.optJSONObject("daily");
                if (daily != null) {
                    forecast = new ProForecast();
                    forecast.name = daily.optString("forecast_name");
                    // String.valueOf over opt keeps the id whatever JSON type it arrives as; a
                    // missing key yields the string "null".
                    forecast.forecastId = String.valueOf(daily.opt("forecast_id"));
                    forecast.region =  daily.optString("region_name");
                    forecast.type = daily.optString("type");
                    forecast.formattedDate = daily.optString("timestamp_published_local_formatted");
                    forecast.headline = daily.optString("headline");
                    forecast.status = daily.optString("season_status");
                    forecast.forecastMemberId = daily.optString("forecaster_member_id");
                    // A missing or non-numeric coordinate falls back to 0 before being narrowed to
                    // float.
                    forecast.centerLat = (float) daily.optDouble("lat_center", 0);
                    forecast.centerLon = (float) daily.optDouble("lon_center", 0);
                }
            }
        } catch (Exception e) {
            Log.e("SingleProForecast", "Error parsing forecast", e);
        }

        // Sent even after a failure, in which case obj is null.
        Message m = new Message();
        m.obj = forecast;
        mHandler.sendMessage(m);
        return null;
    }
}
