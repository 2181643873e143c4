package com.calvarix.android;

import android.content.Context;

import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;

/**
 * Membership checks for the premium parts of the app.
 */
public class SdkUtils {

    /**
     * Pro Forecasts are for Pro and Gold members (and enterprise accounts, which rank with Pro).
     * Returns true, meaning the upgrade prompt is due, for every other user, including signed-out
     * users and users whose level is not known.
     */
    public static boolean shouldShowUpgrade(Context context) {
        if (context == null) return true;
        User user = RequestManager.getInstance(context).getUser();
        if (user == null || user.getMemberLevelName() == null) return true;
        String level = user.getMemberLevelName().trim();
        return !(level.equalsIgnoreCase("pro")
                || level.equalsIgnoreCase("gold")
                || level.equalsIgnoreCase("enterprise"));
    }
}
