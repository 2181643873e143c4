/*
 * Runs one profile/getProfiles call on a background thread and hands the outcome to a Handler on
 * the main thread. doInBackground builds the URL through UrlBuilderLib, fetches it with
 * RequestUtilities, sets statusCode, and parses each profile and its containers by hand.
 * onPostExecute then reads statusCode, so that field carries state between the two phases.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.Container;
import com.braravio.library.data.ContainerOptions;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the member's profiles with their containers. Execute with the API key, the token and
 * optionally a profile id (then only that profile is asked for). The handler gets the status
 * code as what and a Profiles as obj, empty when nothing could be read.
 */
public class GetProfilesRequest extends AsyncTask<String, Void, Profiles> {
    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";
    private static final String TAG_PROFILES = "profiles";
    private static final String TAG_PROFILE_ID = "profile_id";
    private static final String TAG_NAME = "name";
    private static final String TAG_IS_MY_PROFILE = "is_my_profile";
    private static final String TAG_CONTAINERS = "containers";
    private static final String TAG_CONTAINER_ID = "container_id";
    private static final String TAG_CONTAINER_TYPE_ID = "container_type_id";
    private static final String TAG_CONTAINER_NAME = "container_name";
    private static final String TAG_OPTIONS = "options";

    protected Context context;
    private Handler handler;
    /**
     * Starts at 0, but every return path of doInBackground overwrites it: -1 when no JSON arrives
     * or parsing fails, otherwise the server's code.
     */
    private int statusCode = 0;

    public GetProfilesRequest(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected Profiles doInBackground(String... params) {
        String apiKey = params[0];
        String token = params[1];

        HashMap<String, String> hashMap = new HashMap<String, String>();
        // The third argument is optional. With only the key and token, or with a null id, no
        // profile_id parameter is sent.
        if (params.length > 2 && params[2] != null) {
            hashMap.put(TAG_PROFILE_ID, params[2]);
        }
        // getUrl can return null; getJSONfromURL then returns null, which the check below turns
        // into -1.
        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/profile/getProfiles", apiKey, token, hashMap);

        Profiles profiles = new Profiles();
        try {
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            // With no answer, report -1 and the empty Profiles, so the handler gets an empty
            // object instead of null.
            if (json == null) {
                statusCode = -1;
                return profiles;
            }
            // A missing status object throws here and lands in the catch, so such a body gives -1.
            statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);

            // optJSONArray gives null when "profiles" is absent or not an array. For example,
            // status_code 2 without profiles gives what 2 and an empty Profiles.
            JSONArray array = json.optJSONArray(TAG_PROFILES);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject p = array.getJSONObject(i);
                    Profile profile = new Profile();
                    // The opt getters never throw: a missing profile_id reads as 0 and a missing
                    // name as an empty string.
                    profile.setProfileID(p.optInt(TAG_PROFILE_ID));
                    profile.setName(p.optString(TAG_NAME));
                    profile.setMyProfile(p.optBoolean(TAG_IS_MY_PROFILE, true));

                    ArrayList<Container> containers = new ArrayList<Container>();
                    JSONArray c = p.optJSONArray(TAG_CONTAINERS);
                    if (c != null) {
                        for (int j = 0; j < c.length(); j++) {
                            // getJSONObject throws if an element is not an object, which aborts
                            // the whole parse rather than skipping that item.
                            JSONObject item = c.getJSONObject(j);
                            Container container = new Container();
                            container.setContainerId(item.optInt(TAG_CONTAINER_ID));
                            container.setContainerTypeId(item.optString(TAG_CONTAINER_TYPE_ID));
                            container.setContainerName(item.optString(TAG_CONTAINER_NAME));
                            // The options may be an object or a JSON-encoded string; fromJson
                            // reads both and falls back to empty options.
                            container.setOptions(ContainerOptions.fromJson(item.opt(TAG_OPTIONS)));
                            containers.add(container);
                        }
                    }
                    profile.setContainers(containers);
                    profiles.addProfile(profile);
                }
            }
        } catch (JSONException e) {
            Log.e("GetProfilesRequest", "Error parsing data " + e.toString());
            statusCode = -1;
            // Drops profiles parsed before the failure, so a partial list never reaches the
            // handler alongside -1.
            profiles = new Profiles();
        }
        return profiles;
    }

    @Override
    protected void onPostExecute(Profiles profiles) {
        // Runs on the main thread after doInBackground and reads the statusCode set there.
        Message msg = new Message();
        msg.what = statusCode;
        msg.obj = profiles;
        handler.sendMessage(msg);
    }
}
