/*
 * Carries one wind report with its position and texts, and exposes it to the Maps clustering
 * library through the ClusterItem methods. Position comes from lat and lon, the title from
 * narrative and the snippet from notes. The marker bitmap is attached separately through its
 * setter and kept out of serialization.
 */
package com.calvarix.android.data;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * An onsite (human) wind report from report/getOnsiteReportSet, drawn on the map as a cluster
 * item with a wind bubble as its marker.
 */
public class OnsiteReportGet implements ClusterItem {
    private double lat;
    private double lon;
    /**
     * The reported wind speed; OnsiteReportData keeps the same value as windSpeed.
     */
    private double avg;
    private int windDir;
    private String narrative;
    private String notes;
    /**
     * The time strings are kept exactly as given; nothing here parses them or applies the
     * timezone.
     */
    private String timestampLocal;
    private String timezone;
    private String currentLocalTime;
    /**
     * Transient, so Java serialization and Gson by default skip it; after either restores the
     * object it stays null until setMarkerBitmap is called.
     */
    private transient Bitmap markerBitmap;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getAvg() {
        return avg;
    }

    public void setAvg(double avg) {
        this.avg = avg;
    }

    public int getWindDir() {
        return windDir;
    }

    public void setWindDir(int windDir) {
        this.windDir = windDir;
    }

    public String getNarrative() {
        return narrative;
    }

    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTimestampLocal() {
        return timestampLocal;
    }

    public void setTimestampLocal(String timestampLocal) {
        this.timestampLocal = timestampLocal;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getCurrentLocalTime() {
        return currentLocalTime;
    }

    public void setCurrentLocalTime(String currentLocalTime) {
        this.currentLocalTime = currentLocalTime;
    }

    public Bitmap getMarkerBitmap() {
        return markerBitmap;
    }

    public void setMarkerBitmap(Bitmap markerBitmap) {
        this.markerBitmap = markerBitmap;
    }

    @Override
    public LatLng getPosition() {
        // Each call builds a new LatLng from the current lat and lon, so a later setter call
        // changes the position reported to the clusterer.
        return new LatLng(lat, lon);
    }

    @Override
    public String getTitle() {
        // Null if no narrative was set.
        return narrative;
    }

    @Override
    public String getSnippet() {
        return notes;
    }
}
