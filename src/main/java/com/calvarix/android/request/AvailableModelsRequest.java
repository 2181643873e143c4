/*
 * Fetches the model summary and publishes three index-aligned static lists of model ids, names and
 * short names, then sends the handler message 1. Entry i of each list comes from the same
 * model_summary element.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailableModelsRequest extends Request {

    /**
     * Public static state read elsewhere; doInBackground replaces these references rather than
     * editing the lists in place.
     */
    public static ArrayList<String> modelNames = new ArrayList<>();
    public static ArrayList<String> modelShortNames = new ArrayList<>();
    public static ArrayList<String> modelIds = new ArrayList<>();
    private Handler mHandler;

    public AvailableModelsRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        // Local lists shadow the statics during parsing, so nothing is written into the previously
        // published lists.
        ArrayList<String> modelNames = new ArrayList<>();
        ArrayList<String> modelShortNames = new ArrayList<>();
        ArrayList<String> modelIds = new ArrayList<>();
        try {
            JSONObject weatherForecastResponse = super.doInBackground(params);
            if (weatherForecastResponse != null) {
                // A null response or a missing model_summary array leaves all three lists empty,
                // and the empty lists are still published.
                JSONArray all_model_info = weatherForecastResponse.optJSONArray("model_summary");
                if (all_model_info != null) {
                    for(int m = 0; m < all_model_info.length(); m++) {
                        JSONObject tmp_model_info = all_model_info.getJSONObject(m);
                        // opt returns null for a missing model_id, which String.valueOf turns into
                        // the text "null"; a numeric id becomes its decimal text.
                        String model_id = String.valueOf(tmp_model_info.opt("model_id"));
                        String model_name = tmp_model_info.optString("model_name", "");
                        // The short name falls back to model_name, which itself falls back to ""
                        // when absent.
                        String model_short_name = tmp_model_info.optString("model_short_name", model_name);
                        modelIds.add(model_id);
                        modelNames.add(model_name);
                        modelShortNames.add(model_short_name);
                        Log.d("AvailableModels", "model: " + model_id + " - " + model_name);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops parsing; models read before it are kept and published.
            Log.e("AvailableModels", "Error parsing models", e);
        }

        // Update static lists
        AvailableModelsRequest.modelIds = modelIds;
        AvailableModelsRequest.modelNames = modelNames;
        AvailableModelsRequest.modelShortNames = modelShortNames;

        // Sent after the lists are swapped so the receiver reads the new data.
        mHandler.sendEmptyMessage(1);

        return null;
    }
}
