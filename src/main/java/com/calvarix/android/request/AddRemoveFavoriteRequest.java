package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Adds a spot to, or removes it from, a profile (profile/addSpotToProfile, profile/removeSpotFromProfile).
 */
public class AddRemoveFavoriteRequest extends StatusRequest {

    public AddRemoveFavoriteRequest(Context context, Handler handler) {
        super(context, handler);
    }
}
