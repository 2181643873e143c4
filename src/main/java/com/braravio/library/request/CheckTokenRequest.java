/*
 * Checks a session token against the checkToken endpoint on a background thread and turns the
 * reply into a status code, a possibly new token and a User. doInBackground stores the status
 * code, token and API key in fields, and onPostExecute reads them on the main thread to choose
 * what happens next. The parsed User takes the active profile id of any user saved in the
 * "wfPrefs" preferences, then goes to WFHelper. Status code 2 starts a GetTokenRequest; any other
 * code saves the token through WFHelper, and either way the Handler receives the code and token.
 */
package com.braravio.library.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.braravio.library.WFHelper;
import com.braravio.library.data.User;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects execute to receive the API key followed by the current token; with fewer than two
 * strings doInBackground throws ArrayIndexOutOfBoundsException before any request is made.
 */
public class CheckTokenRequest extends AsyncTask<String, Void, String> {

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

    //keys specific for check token request
    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "status_code";
    private static final String TAG_TOKEN = "wf_token";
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
     * Empty until doInBackground runs; kept in a field so onPostExecute can pass the same key to
     * GetTokenRequest when renewal is needed.
     */
    private String apiKey;
    /**
     * Starts as the token passed in and is replaced by wf_token only once the status object has
     * parsed, so a request that fails earlier reports the caller's own token back.
     */
    private String token = "";
    /**
     * Stays 0 if the request or the status parsing fails, so the Handler then receives what = 0;
     * onPostExecute treats only the value 2 differently.
     */
    private int statusCode = 0;
    private User user;

    protected Context context;

    private Handler handler;

    /**
     * The Handler receives the result Message and is also passed on to any GetTokenRequest this
     * task starts.
     */
    public CheckTokenRequest(Context context, Handler handler){
        this.context = context;
        apiKey = "";
        this.handler = handler;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected String doInBackground(String... params) {
        apiKey = params[0];
        token = params[1];

        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/session/checkToken", apiKey, token, null);
        Log.d("CheckTokenRequest", url);
        try {
            JSONObject json = RequestUtilities.getJSONfromURL(url);

            //get the status object
            JSONObject status = json.getJSONObject(TAG_STATUS);

            //get the status code and the token
            statusCode = status.getInt(TAG_STATUS_CODE);
            token = json.getString(TAG_TOKEN);

            // wf_user is read after the status code and token, so if it is absent the
            // JSONException is logged but statusCode and the new token are already set for
            // onPostExecute.
            JSONObject jsonUser = json.getJSONObject(TAG_USER);

            //now parse out all of the parameters
            user = new User();
            user.setAccessLevel(jsonUser.optInt(TAG_ACCESS_LEVEL));
            user.setActiveProfileId(jsonUser.optString(TAG_ACTIVE_PROFILE_ID));
            // Flags go through optString then parseBoolean: a JSON true or the string "TRUE" gives
            // true, while a missing key yields "" and a numeric 1 yields "1", both giving false.
            user.setCanAdsToggle(Boolean.parseBoolean(jsonUser.optString(TAG_CAN_ADS_TOGGLE)));
            user.setDefaultAdsToggleState(jsonUser.optInt(TAG_DEFAULT_ADS_TOGGLE_STATE));
            user.setEmail(jsonUser.optString(TAG_EMAIL));
            user.setApplePurchase(Boolean.parseBoolean(jsonUser.optString(TAG_IS_APPLE_PURCHASE)));
            user.setComp(Boolean.parseBoolean(jsonUser.optString(TAG_IS_COMP)));
            user.setOffline(Boolean.parseBoolean(jsonUser.optString(TAG_IS_OFFLINE)));
            // optInt gives 0 for a missing or non-numeric id, so the member id becomes the string
            // "0" rather than null; both 42 and "42" become "42".
            user.setMemberId(String.valueOf(jsonUser.optInt(TAG_MEMBER_ID)));
            user.setMemberLevel(jsonUser.optInt(TAG_MEMBER_LEVEL));
            user.setMemberLevelName(jsonUser.optString(TAG_MEMBER_LEVEL_NAME));
            user.setNonTrialMemberLevel(jsonUser.optInt(TAG_NON_TRIAL_MEMBER_LEVEL));
            user.setNonTrialMemberLevelName(jsonUser.optString(TAG_NON_TRIAL_MEMBER_LEVEL_NAME));
            user.setShowAds(Boolean.parseBoolean(jsonUser.optString(TAG_SHOW_ADS)));
            user.setShowAdsToggle(Boolean.parseBoolean(jsonUser.optString(TAG_SHOW_ADS_TOGGLE)));
            user.setUsername(jsonUser.optString(TAG_WF_USERNAME));
            // Unlike the other flags, is_ambassador uses optBoolean, which accepts a JSON boolean
            // or a "true"/"false" string and falls back to false.
            user.setAmbassador(jsonUser.optBoolean(TAG_IS_AMBASSADOR, false));
            user.setAmbassadorLink(jsonUser.optString(TAG_AMBASSADOR_LINK, ""));
            android.util.Log.d("CalvaRix", "CheckToken ambassador: raw=" + jsonUser.opt(TAG_IS_AMBASSADOR)
                + " parsed=" + user.isAmbassador() + " link=" + user.getAmbassadorLink());

            Gson gson = new GsonBuilder().serializeNulls().create();

            //keep the locally stored active profile if it differs from the server's
            SharedPreferences prefs = context.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE);
            // Since replacing an equal id changes nothing, a saved user's active profile id always
            // wins: saved "p2" and server "p1" leave the user with "p2". Objects.equals tolerates
            // null on either side, so a null saved id replaces the server's. Saved JSON that Gson
            // cannot parse throws into the outer catch, which skips setUser.
            if (prefs.getString("currentUser", null) != null) {
                User storedUser = gson.fromJson(prefs.getString("currentUser", null), User.class);
                if (!Objects.equals(storedUser.getActiveProfileId(), user.getActiveProfileId())){
                    user.setActiveProfileId(storedUser.getActiveProfileId());
                }
            }
            // Reached only when every earlier step succeeded; this class reads the saved
            // "currentUser" preference but never rewrites it.
            WFHelper.getInstance().setUser(context, user);

            try {
                // Messages live inside wf_user, not at the top level, and are only logged; the
                // inner catch keeps a missing array or a message lacking title, id, expire_time or
                // actions from undoing the status, token or user already set.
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

            Log.d("CheckTokenRequest", "token received");

        } catch (JSONException e) {
            Log.e("CheckTokenRequest", "Error parsing data " + e.toString());
        } catch (Exception e) {
            // Any non-JSON exception is logged the same way, so the task always returns normally
            // with whichever token was set last.
            Log.e("CheckTokenRequest","Error parsing data " + e.toString());
        }

        return token;
    }

    @Override
    protected void onPostExecute(String token) {
        // Code 2 leaves the token unsaved and starts GetTokenRequest on the thread pool with the
        // same Handler, so that Handler gets this what = 2 message now and a second message when
        // the new request finishes.
        if (statusCode == 2) {
            //token has to be renewed
            new GetTokenRequest(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiKey);

            Message msg=new Message();
            msg.what=statusCode;
            msg.obj=this.token;
            handler.sendMessage(msg);
        } else {
            // Every other code is saved here, including 0 after a failure, when this.token still
            // holds the token that was passed in.
            WFHelper.getInstance().setToken(context, this.token);

            Message msg=new Message();
            msg.what=statusCode;
            msg.obj=this.token;
            handler.sendMessage(msg);
        }
    }
}
