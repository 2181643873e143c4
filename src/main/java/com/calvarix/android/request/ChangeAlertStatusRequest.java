package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Turns a wind alert on or off (alert/changeAlertStatus).
 */
public class ChangeAlertStatusRequest extends StatusRequest {

    public ChangeAlertStatusRequest(Context context, Handler handler) {
        super(context, handler);
    }
}
