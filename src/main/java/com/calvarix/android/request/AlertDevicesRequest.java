package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvarix.android.data.AlertDevice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks which alert device this app is (alert/getAlertDevices). The handler always gets an
 * AlertDevice in obj: what 1 with the first device listed in alert_devices, or what 2 with id 0
 * when there is none.
 */
public class AlertDevicesRequest extends Request {

    private Handler mHandler;

    public AlertDevicesRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        JSONObject response = super.doInBackground(params);

        int deviceId = 0;
        JSONArray devices = response.optJSONArray("alert_devices");
        if (devices != null && devices.length() > 0) {
            JSONObject device = devices.optJSONObject(0);
            if (device != null) {
                deviceId = device.optInt("id", 0);
            }
        }
        Log.d("Alerts", "alert device: " + deviceId);

        Message msg = new Message();
        msg.what = deviceId != 0 ? 1 : 2;
        msg.obj = new AlertDevice(deviceId);
        mHandler.sendMessage(msg);
        return response;
    }
}
