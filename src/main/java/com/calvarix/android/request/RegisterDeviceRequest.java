package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * Registers or unregisters this device's push token for alerts (alert/registerAndroidToken,
 * alert/unregisterAndroidToken). The handler gets the status code as what, 0 being success.
 */
public class RegisterDeviceRequest extends Request {

    private Handler mHandler;

    public RegisterDeviceRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        JSONObject response = super.doInBackground(params);

        if (mHandler != null) {
            Message msg = new Message();
            msg.what = getStatusCode();
            msg.obj = getStatusMessage();
            mHandler.sendMessage(msg);
        }
        return response;
    }
}
