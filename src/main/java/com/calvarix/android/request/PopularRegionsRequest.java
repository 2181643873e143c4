/*
 * Fetches popular regions and publishes them through the static regionsList rather than the task
 * result. doInBackground parses the regions array with PopularRegion.fromJsonArray, replaces
 * regionsList, and then sends what=1 to the handler, which reads the list after that message. The
 * task itself returns null.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calvarix.android.data.PopularRegion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopularRegionsRequest extends Request {
	/**
	 * Shared by all instances; whichever request finishes last replaces it.
	 */
	public static ArrayList<PopularRegion> regionsList = new ArrayList<PopularRegion>();
	private Handler mHandler;

	public PopularRegionsRequest(Context context, Handler hndlr) {
		super(context);
		mHandler = hndlr;
	}

	@Override
	public JSONObject doInBackground(UrlBuilder... paramArrays) {
		ArrayList<PopularRegion> result = new ArrayList<PopularRegion>();

		try {
			Log.d("PopularRegions", "Requesting URL: " + paramArrays[0].getUrl());
			JSONObject ret = super.doInBackground(paramArrays);
			Log.d("PopularRegions", "Result: " + (ret != null ? ret.toString().substring(0, Math.min(500, ret.toString().length())) : "null"));

			if (ret != null) {
				JSONArray regions = ret.optJSONArray("regions");
				Log.d("PopularRegions", "regions array: " + (regions != null ? regions.length() + " items" : "null"));
				if (regions != null) {
					result = (ArrayList<PopularRegion>) PopularRegion.fromJsonArray(regions);
					Log.d("PopularRegions", "Parsed " + result.size() + " regions");
				}
			}
		} catch (Exception e) {
			// Any failure leaves result as an empty list, so the handler still gets what=1, with
			// zero regions.
			Log.e("PopularRegions", "Error parsing regions", e);
		}

		regionsList = result;
		Log.d("PopularRegions", "Sending handler message, regionsList size=" + regionsList.size());
		mHandler.sendEmptyMessage(1);
		return null;
	}

}
