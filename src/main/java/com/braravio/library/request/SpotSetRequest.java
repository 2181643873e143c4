package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.braravio.library.data.Spot;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the spots of a type nearest a point, closest first. Execute with the API key, the token,
 * lat, lon and the spot types. The answer is a spot set (data_names naming the columns of each
 * row of data_values). The handler gets the status code as what and, as obj, a list of two: the
 * tag "SpotSetRequest" and the ArrayList of spots.
 */
public class SpotSetRequest extends AsyncTask<String, Void, ArrayList<Spot>> {
    public static final String TAG = "SpotSetRequest";
    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";

    protected Context context;
    private Handler handler;
    private int statusCode = -1;

    public SpotSetRequest(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected ArrayList<Spot> doInBackground(String... params) {
        ArrayList<Spot> spots = new ArrayList<Spot>();

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("lat", params[2]);
        hashMap.put("lon", params[3]);
        hashMap.put("spot_types", params[4]);
        hashMap.put("units_distance", PreferenceManager.getDefaultSharedPreferences(context).getString("distance_unit", "mi"));
        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/spot/getSpotSetByLatLon",
                params[0], params[1], hashMap);
        try {
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            if (json == null) {
                return spots;
            }
            statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);

            JSONArray names = json.getJSONArray("data_names");
            JSONArray rows = json.getJSONArray("data_values");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONArray(i).toJSONObject(names);
                if (row == null) {
                    continue;
                }
                Spot spot = new Spot();
                spot.setSpotId(row.optInt("spot_id"));
                spot.setName(row.optString("name"));
                spot.setDistance(row.optDouble("distance", 0));
                spots.add(spot);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing data " + e.toString());
        }
        return spots;
    }

    @Override
    protected void onPostExecute(ArrayList<Spot> spots) {
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(TAG);
        result.add(spots);
        Message msg = new Message();
        msg.what = statusCode;
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
