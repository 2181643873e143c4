package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Adds or updates a wind alert (alert/addAlert, alert/updateAlert).
 */
public class AddAlertRequest extends StatusRequest {

    public AddAlertRequest(Context context, Handler handler) {
        super(context, handler);
    }
}
