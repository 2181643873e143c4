package com.calvarix.android.request;

import android.content.Context;

import com.calvarix.android.data.Spot;

import java.util.List;

import org.json.JSONObject;

/**
 * Stores the user's order of the spots of a profile (profile/sortSpotsInProfile): spot_list holds
 * the spot ids in the new order.
 */
public class SortSpotsRequest extends Request {

    private int profileId;
    private List<Spot> spots;

    public SortSpotsRequest(Context context, int profileId, List<Spot> spots) {
        super(context);
        this.profileId = profileId;
        this.spots = spots;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        StringBuilder list = new StringBuilder();
        for (Spot spot : spots) {
            if (list.length() > 0) {
                list.append(",");
            }
            list.append(spot.getSpotId());
        }
        params[0].addParameter("profile_id", profileId)
                .addParameter("spot_list", list.toString());
        return super.doInBackground(params);
    }
}
