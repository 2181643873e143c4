/*
 * Fetches a new session token from the getToken endpoint using only the API key, on a background
 * thread. doInBackground parses the status code, the token and the wf_user fields into a User,
 * then writes that User as JSON under "currentUser" in the "wfPrefs" preferences, the record
 * CheckTokenRequest reads to keep the active profile id. onPostExecute then saves the token
 * through WFHelper whatever the status code, and sends the Handler a Message with the code as what
 * and the token as obj.
 */
package com.braravio.library.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.braravio.library.WFHelper;
import com.braravio.library.data.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects execute to receive the API key as its first string; any further strings are ignored.
 */
public class GetTokenRequest extends AsyncTask<String, Void, String> {

    //Keys for the status and the token
    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";
    private static final String TAG_TOKEN = "wf_token";

    //Keys for the wf_user object
    private static final String TAG_ACCESS_LEVEL = "access_level";
    private static final String TAG_ACTIVE_PROFILE_ID = "active_profile_id";
    private static final String TAG_AMBASSADOR_LINK = "ambassador_link";
    private static final String TAG_CAN_ADS_TOGGLE = "can_ads_toggle";
    private static final String TAG_DEFAULT_ADS_TOGGLE_STATE = "default_ads_toggle_state";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_IS_AMBASSADOR = "is_ambassador";
    private static final String TAG_IS_APPLE_PURCHASE = "is_apple_purchase";
    private static final String TAG_IS_COMP = "is_comp";
    private static final String TAG_IS_OFFLINE = "is_offline";
    private static final String TAG_MEMBER_ID = "member_id";
    private static final String TAG_MEMBER_LEVEL = "member_level";
    private static final String TAG_MEMBER_LEVEL_NAME = "member_level_name";
    private static final String TAG_NON_TRIAL_MEMBER_LEVEL = "non_trial_member_level";
    private static final String TAG_NON_TRIAL_MEMBER_LEVEL_NAME = "non_trial_member_level_name";
    private static final String TAG_SHOW_ADS = "show_ads";
    private static final String TAG_SHOW_ADS_TOGGLE = "show_ads_toggle";
    private static final String TAG_WF_USERNAME = "wf_username";

    //keys for the user object and its messages array
    private static final String TAG_USER = "wf_user";
    private static final String TAG_MESSAGES = "messages";
    //Key for messages
    private static final String TAG_MESSAGE_ID = "id";
    private static final String TAG_MESSAGE_TITLE = "title";
    private static final String TAG_MESSAGE_MESSAGE = "message";
    private static final String TAG_MESSAGE_ACTIONS = "actions";
    private static final String TAG_MESSAGE_EXPIRE_TIME= "expire_time";
    private static final String TAG_MESSAGE_ACTIONS_LABEL = "label";
    private static final String TAG_MESSAGE_ACTIONS_TYPE = "type";

    /**
     * Stays "" if the reply is null or parsing stops before wf_token, so onPostExecute then saves
     * and sends an empty token.
     */
    private String token = "";
    /**
     * 0 unless the status object parses; unlike CheckTokenRequest, no code changes what
     * onPostExecute does.
     */
    private int statusCode = 0;
    private User user;


    protected Context context;

    private Handler handler;

    public GetTokenRequest(Context context, Handler handler){
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected String doInBackground(String... params) {
        String apiKey = params[0];

        // An empty token is passed because this request obtains a token rather than checking one.
        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/session/getToken", apiKey, "", null);
        try {
            JSONObject json = RequestUtilities.getJSONfromURL(url);

            // Returning here skips all parsing, but onPostExecute reads the fields rather than
            // this return value, so it still saves "" as the token and sends what = 0.
            if (json == null)
                return null;

            //get the status object
            JSONObject status = json.getJSONObject(TAG_STATUS);

            //get the status code and the token
            statusCode = status.getInt(TAG_STATUS_CODE);
            token = json.getString(TAG_TOKEN);

            // The status code and token are set before wf_user is read, so a reply without wf_user
            // still delivers them; only JSONException is handled by the outer catch.
            JSONObject jsonUser = json.getJSONObject(TAG_USER);

            //now parse out all of the parameters
            user = new User();
            user.setAccessLevel(jsonUser.optInt(TAG_ACCESS_LEVEL));
            user.setActiveProfileId(jsonUser.optString(TAG_ACTIVE_PROFILE_ID));
            // As in CheckTokenRequest, flags parse via optString, so only the text "true" in any
            // letter case gives true and a missing key gives false.
            user.setCanAdsToggle(Boolean.parseBoolean(jsonUser.optString(TAG_CAN_ADS_TOGGLE)));
            user.setDefaultAdsToggleState(jsonUser.optInt(TAG_DEFAULT_ADS_TOGGLE_STATE));
            user.setEmail(jsonUser.optString(TAG_EMAIL));
            user.setApplePurchase(Boolean.parseBoolean(jsonUser.optString(TAG_IS_APPLE_PURCHASE)));
            user.setComp(Boolean.parseBoolean(jsonUser.optString(TAG_IS_COMP)));
            user.setOffline(Boolean.parseBoolean(jsonUser.optString(TAG_IS_OFFLINE)));
            // A missing or non-numeric member_id becomes the string "0".
            user.setMemberId(String.valueOf(jsonUser.optInt(TAG_MEMBER_ID)));
            user.setMemberLevel(jsonUser.optInt(TAG_MEMBER_LEVEL));
            user.setMemberLevelName(jsonUser.optString(TAG_MEMBER_LEVEL_NAME));
            user.setNonTrialMemberLevel(jsonUser.optInt(TAG_NON_TRIAL_MEMBER_LEVEL));
            user.setNonTrialMemberLevelName(jsonUser.optString(TAG_NON_TRIAL_MEMBER_LEVEL_NAME));
            user.setShowAds(Boolean.parseBoolean(jsonUser.optString(TAG_SHOW_ADS)));
            user.setShowAdsToggle(Boolean.parseBoolean(jsonUser.optString(TAG_SHOW_ADS_TOGGLE)));
            user.setUsername(jsonUser.optString(TAG_WF_USERNAME));
            user.setAmbassador(jsonUser.optBoolean(TAG_IS_AMBASSADOR, false));
            user.setAmbassadorLink(jsonUser.optString(TAG_AMBASSADOR_LINK, ""));

            SharedPreferences prefs = context.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // The whole User, including the server's active profile id, replaces any saved user;
            // unlike CheckTokenRequest, this class does not hand the User to WFHelper.
            String userJsonString = gson.toJson(user);

            // commit writes synchronously on this background thread, so the saved user is in place
            // before onPostExecute notifies the Handler.
            prefs.edit().putString("currentUser", userJsonString).commit();

            try {
                // Messages are read from inside wf_user and only logged; their own catch keeps a
                // malformed entry from undoing the token, status or saved user.
                JSONArray messages = jsonUser.getJSONArray(TAG_MESSAGES);
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject c = messages.getJSONObject(i);
                    Log.d("Messages:" + String.valueOf(i), c.getString(TAG_MESSAGE_TITLE));
                    Log.d("Messages:" + String.valueOf(i), c.getString(TAG_MESSAGE_MESSAGE));
                    Log.d("Messages:" + String.valueOf(i), c.getString(TAG_MESSAGE_ID));
                    Log.d("Messages:" + String.valueOf(i), c.getString(TAG_MESSAGE_EXPIRE_TIME));
                    JSONArray actions = c.getJSONArray(TAG_MESSAGE_ACTIONS);
                    for (int j = 0; j < actions.length(); j++) {
                        JSONObject action = actions.getJSONObject(j);
                        Log.d("Messages:" + String.valueOf(i), action.getString(TAG_MESSAGE_ACTIONS_LABEL));
                        Log.d("Messages:" + String.valueOf(i), action.getString(TAG_MESSAGE_ACTIONS_TYPE));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        } catch (JSONException e) {
            Log.e("GetTokenRequest", "Error parsing data " + e.toString());
        }

        return token;
    }

    @Override
    protected void onPostExecute(String token) {
        // The token is saved even when statusCode reports an error, and after a failed request
        // that means saving "".
        WFHelper.getInstance().setToken(context, this.token);

        Message msg=new Message();
        msg.what=statusCode;
        msg.obj=this.token;
        handler.sendMessage(msg);
    }
}
