/*
 * Runs the sign-up call, then on success builds a User from the response and saves it through
 * RequestManager before telling the handler.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvarix.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a free account (member/addMember). On success the new member, signed in with the
 * returned token, becomes the stored user and the handler gets what 0; otherwise what 1 with the
 * status message in obj.
 */
public class SignUpFreeRequest extends Request {
    /**
     * The values of what sent to the handler.
     */
    protected static final int CREATED = 0;
    protected static final int FAILED = 1;

    private Handler mHandler;

    public SignUpFreeRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        JSONObject response = super.doInBackground(params);

        // The message is always filled in, but it is sent only when a handler was given.
        Message msg = new Message();
        if (getStatusCode() == STATUS_SUCCESS) {
            try {
                // getJSONObject, getString and getInt throw when wf_user, wf_token, wf_username or
                // access_level is missing, which skips saving; the opt calls fall back instead.
                JSONObject wfUser = response.getJSONObject("wf_user");
                User user = new User();
                user.setToken(response.getString("wf_token"));
                user.setUsername(wfUser.getString("wf_username"));
                user.setAccessLevel(wfUser.getInt("access_level"));
                user.setEmail(wfUser.optString("email"));
                user.setMemberLevelName(wfUser.optString("member_level_name"));
                // A missing member_level or member_id is stored as the string "-1".
                user.setMemberLevel(String.valueOf(wfUser.optInt("member_level", -1)));
                user.setMemberId(String.valueOf(wfUser.optInt("member_id", -1)));
                user.setActiveProfileId(wfUser.optInt("active_profile_id"));
                // Ads settings are strings and default to "true" when absent.
                user.setShowAds(wfUser.optString("show_ads", "true"));
                user.setCanToggleAds(wfUser.optString("can_ads_toggle", "true"));
                RequestManager.getInstance(getContext()).saveUser(user);
            } catch (JSONException e) {
                Log.e("CalvaRix", "SignUpFreeRequest: no member in the response", e);
            }
            msg.what = CREATED;
        } else {
            msg.what = FAILED;
            // A null status message becomes "", so obj is never null on failure.
            msg.obj = getStatusMessage() != null ? getStatusMessage() : "";
        }
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
        return response;
    }
}
