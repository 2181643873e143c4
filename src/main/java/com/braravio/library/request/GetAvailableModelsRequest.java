package com.braravio.library.request;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.braravio.library.data.Models;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the forecast models the forecast map can draw, with their runs
 * (model/getAvailableModelsByLatLon without a point: every model).
 */
public class GetAvailableModelsRequest {
    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";
    private static final String TAG_MODELS = "models";

    private GetAvailableModelsRequest() {
    }

    /**
     * Blocks until the answer is read, then appends the models to models; nothing is appended on
     * a failure. Must run off the main thread. Returns the status code, -1 without an answer.
     */
    public static int getAvailableModelsSync(Context context, List<Models> models, String apiKey, String token,
                                             String modelType) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("model_type", modelType);
        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/model/getAvailableModelsByLatLon",
                apiKey, token, hashMap);
        try {
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            if (json == null) {
                return -1;
            }
            int statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);
            JSONArray array = json.optJSONArray(TAG_MODELS);
            if (array != null) {
                List<Models> parsed = new Gson().fromJson(array.toString(), new TypeToken<List<Models>>() {
                }.getType());
                if (parsed != null) {
                    models.addAll(parsed);
                }
            }
            return statusCode;
        } catch (JSONException | JsonParseException e) {
            Log.e("GetAvailableModels", "Error parsing data " + e.toString());
            return -1;
        }
    }
}
