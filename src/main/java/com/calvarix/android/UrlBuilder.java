/*
 * Builds the query-string tail that requests share: the user's token, the wind, temperature and
 * distance units from preferences, the app flavor, the Util.adPa value, a fixed version, the
 * analytics account and the platform, each as an &name=value pair.
 */
package com.calvarix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;

public class UrlBuilder {
    public static String getCommonUrlParams(Context context) {
        // getUser() must return a user here, or reading its token fails.
        User user = RequestManager.getInstance(context).getUser();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // These defaults apply until the user saves a choice, and they give
        // "&units_wind=mph&units_temp=F&units_distance=mi".
        final String windUnitsString = sp.getString("wind_speed_unit", "mph");
        final String tempUnitsString = sp.getString("temperature_unit", "F");
        final String distanceUnitsString = sp.getString("distance_unit", "mi");
        final String appTag = context.getString(R.string.flavor);
        // The result starts with "&", so it must follow an existing query parameter. The values
        // are joined as they are, with no URL encoding.
        return "&wf_token=" + user.getToken() + "&units_wind=" + windUnitsString + "&units_temp=" + tempUnitsString + "&units_distance=" + distanceUnitsString + "&brand=" + appTag + "&dfpPA=" + Util.adPa(context) + "&v=5.0.730&ga=" + context.getString(R.string.ga_account_id) + "&platform=android";
    }
}
