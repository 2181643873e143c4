/*
 * Fetches a list of forecasts, publishes them through the static forecastsList, and then signals
 * the handler with what=1. Each entry of the forecasts array becomes a ProForecast. Entries that
 * fail are logged and skipped, and a missing forecasts array leaves the list empty.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calvarix.android.data.ProForecast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProForecastRequest extends Request {
	/**
	 * Shared by all instances; whichever request finishes last replaces it, and it is assigned
	 * before the handler message is sent.
	 */
	public static ArrayList<ProForecast> forecastsList = new ArrayList<ProForecast>();
	private Handler mHandler;

	public ProForecastRequest(Context context, Handler hndlr) {
		super(context);
		mHandler = hndlr;
	}

	@Override
	public JSONObject doInBackground(UrlBuilder... paramArrays) {
		ArrayList<ProForecast> result = new ArrayList<ProForecast>();
		try {
			JSONObject ret = super.doInBackground(paramArrays);
			// The base call returns an empty object when nothing was parsed, so a missing key
			// throws here and the list stays empty.
			JSONArray forecasts = ret.getJSONArray("forecasts");
			for (int i = 0; i < forecasts.length(); i++) {
				try {
					JSONObject f = forecasts.getJSONObject(i);
					ProForecast forecast = new ProForecast();
					forecast.name = f.optString("forecast_name");
					// opt returns the raw value, so numeric and string ids both become text; an
					// absent id becomes "null".
					forecast.forecastId = String.valueOf(f.opt("forecast_id"));
					forecast.region = f.optString("region_name");
					forecast.type = f.optString("type");
					forecast.formattedDate = f.optString("timestamp_published_local_formatted");
					forecast.headline = f.optString("headline");
					forecast.status = f.optString("season_status");
					forecast.forecastMemberId = f.optString("forecaster_member_id");
					// Missing coordinates default to 0 and are narrowed to float.
					forecast.centerLat = (float) f.optDouble("lat_center", 0);
					forecast.centerLon = (float) f.optDouble("lon_center", 0);
					result.add(forecast);
				} catch (Exception e) {
					Log.e("ProForecast", "Error parsing forecast", e);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		forecastsList = result;
		mHandler.sendEmptyMessage(1);
		return null;
	}
}
