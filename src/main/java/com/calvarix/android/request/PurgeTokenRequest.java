package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Ends the session of the current token (session/purgeToken).
 */
public class PurgeTokenRequest extends StatusRequest {

    public PurgeTokenRequest(Context context, Handler handler) {
        super(context, handler);
    }
}
