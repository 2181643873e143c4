/*
 * A mutable holder filled field by field through its setters. OnsiteReportPost reads it to build
 * the report's query parameters. Unset numbers read as 0 and unset texts as null.
 */
package com.calvarix.android.data;

/**
 * What the user observed on site: where, the wind, and free text.
 */
public class OnsiteReportData {
    private double lat;
    private double lon;
    /**
     * Sent as the avg parameter, not under this name.
     */
    private double windSpeed;
    /**
     * A whole number, sent as the dir parameter.
     */
    private int windDir;
    private String narrative;
    private String notes;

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

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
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
}
