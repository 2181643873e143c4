package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * A request whose answer is only its status: the handler gets what 1 on success and 2 on failure,
 * with the status message in obj.
 */
public class StatusRequest extends Request {

    private Handler mHandler;

    public StatusRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        JSONObject response = super.doInBackground(params);

        if (mHandler != null) {
            Message msg = new Message();
            msg.what = getStatusCode() == STATUS_SUCCESS ? 1 : 2;
            msg.obj = getStatusMessage();
            mHandler.sendMessage(msg);
        }
        return response;
    }
}
