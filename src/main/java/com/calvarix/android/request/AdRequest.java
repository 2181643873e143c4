package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Asks the server for a banner ad (ad/getBannerAd). The handler gets what 1 with the "ad" object
 * of the answer in obj, or what 2 with a null obj when there is none.
 */
public class AdRequest extends Request {

    private Handler mHandler;

    public AdRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    /**
     * The ad keyword for a primary activity: the activity in lower case without spaces, e.g.
     * "Stand Up Paddle" gives "standuppaddle"; none gives "other".
     */
    public static String getKeywordByActivity(String activity) {
        if (activity == null || activity.trim().isEmpty()) {
            return "other";
        }
        return activity.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        JSONObject response = super.doInBackground(params);
        JSONObject ad = getStatusCode() == STATUS_SUCCESS ? response.optJSONObject("ad") : null;
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = ad != null ? 1 : 2;
            msg.obj = ad;
            mHandler.sendMessage(msg);
        }
        return response;
    }
}
