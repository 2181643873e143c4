package com.calvarix.android.radar;

import java.util.ArrayList;

/**
 * Reply of the radar dates service: the frame times the radar server holds, oldest first, each in
 * the ISO form "yyyy-MM-dd'T'HH:mm:ss'Z'" (UTC).
 */
public class RadarDates {
    private ArrayList<String> timestamps;

    public ArrayList<String> getTimestamps() {
        if (timestamps == null) {
            timestamps = new ArrayList<>();
        }
        return timestamps;
    }
}
