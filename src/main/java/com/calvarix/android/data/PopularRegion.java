package com.calvarix.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A region offered as a ready-made search, from common/getPopularSearchRegions.
 */
public class PopularRegion {
    private String name;
    private double lat;
    private double lon;

    public PopularRegion(String name, double lat, double lon) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Entries that are not objects or have no name are skipped. The list is an ArrayList.
     */
    public static List<PopularRegion> fromJsonArray(JSONArray regions) {
        ArrayList<PopularRegion> result = new ArrayList<PopularRegion>();
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.optJSONObject(i);
            if (region == null) {
                continue;
            }
            String name = region.optString("name", "");
            if (name.isEmpty()) {
                continue;
            }
            result.add(new PopularRegion(name, region.optDouble("lat", 0), region.optDouble("lon", 0)));
        }
        return result;
    }
}
