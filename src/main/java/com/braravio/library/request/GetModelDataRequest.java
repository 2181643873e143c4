package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.braravio.library.data.ModelData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a model's forecast at a point (model/getModelDataByLatLon). Execute with the API key, the
 * token, lat, lon and the model id. The handler gets the status code as what and, as obj, a list of two: the tag
 * "GetModelDataRequest" and the ModelData (null when nothing could be read).
 */
public class GetModelDataRequest extends AsyncTask<String, Void, ModelData> {
    public static final String TAG = "GetModelDataRequest";
    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";

    protected Context context;
    private Handler handler;
    private int statusCode = -1;

    public GetModelDataRequest(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected ModelData doInBackground(String... params) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("lat", params[2]);
        hashMap.put("lon", params[3]);
        hashMap.put("model_id", params[4]);
        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/model/getModelDataByLatLon",
                params[0], params[1], hashMap);
        try {
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            if (json == null) {
                return null;
            }
            statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);
            // The answer lists the models asked for under "models"; the one model asked for is
            // the first. An answer without that list is the model itself.
            JSONArray models = json.optJSONArray("models");
            JSONObject model = models != null ? models.optJSONObject(0) : json;
            return model != null ? new Gson().fromJson(model.toString(), ModelData.class) : null;
        } catch (JSONException | JsonParseException e) {
            Log.e(TAG, "Error parsing data " + e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ModelData modelData) {
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(TAG);
        result.add(modelData);
        Message msg = new Message();
        msg.what = statusCode;
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
