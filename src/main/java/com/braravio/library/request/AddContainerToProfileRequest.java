package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves a container (an operational forecast, a map...) in a profile. Execute with the API key
 * and the token; the container's parameters (profile_id, container_type_id, options, name) are
 * given at construction. The handler gets obj Boolean.TRUE when the server took it.
 */
public class AddContainerToProfileRequest extends AsyncTask<String, Void, Boolean> {
    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";

    protected Context context;
    private Handler handler;
    private Map<String, String> containerParams;
    private int statusCode = -1;

    public AddContainerToProfileRequest(Context context, Handler handler, Map<String, String> containerParams) {
        this.context = context;
        this.handler = handler;
        this.containerParams = containerParams;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String apiKey = params[0];
        String token = params[1];

        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/profile/addContainerToProfile",
                apiKey, token, new HashMap<String, String>(containerParams));
        try {
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            if (json != null) {
                statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);
            }
        } catch (JSONException e) {
            Log.e("AddContainerRequest", "Error parsing data " + e.toString());
        }
        return statusCode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Message msg = new Message();
        msg.what = statusCode;
        msg.obj = success;
        handler.sendMessage(msg);
    }
}
