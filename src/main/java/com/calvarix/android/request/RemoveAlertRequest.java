/*
 * Adds nothing to StatusRequest, so its handler gets what 1 or 2 with the status message.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Deletes a wind alert (alert/deleteAlert).
 */
public class RemoveAlertRequest extends StatusRequest {

    public RemoveAlertRequest(Context context, Handler handler) {
        super(context, handler);
    }
}
