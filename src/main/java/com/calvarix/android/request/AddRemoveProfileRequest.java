package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Adds or deletes a profile (profile/addProfile, profile/deleteProfile).
 */
public class AddRemoveProfileRequest extends StatusRequest {

    public AddRemoveProfileRequest(Context context, Handler handler) {
        super(context, handler);
    }
}
