/*
 * Holds one alert's settings as plain fields with getters and setters. Wind speeds pass through
 * toMph on their way in, and the no-maximum value skips conversion. Start and end times are kept
 * as separate hour and minute ints and formatted as zero-padded strings. Days and directions start
 * as empty lists, a new alert starts enabled, and the maximum starts at NO_MAX.
 */
package com.calvarix.android.data;

import com.calvarix.android.Util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A wind alert of one spot. Thresholds are kept in mph, whatever unit they were entered in; 9999
 * as the maximum means no upper limit. Times are sent to the server as "HH:mm".
 */
public class Alert {
    /**
     * setWindMax compares the raw input with this before converting, so the sentinel is never
     * converted and still reads as no maximum afterwards.
     */
    public static final int NO_MAX = 9999;

    private int alertId;
    private boolean active;
    private boolean enabled = true;
    /**
     * These lists start empty, not null. The getters return the stored list itself, so a caller
     * that changes it changes the alert.
     */
    private ArrayList<Integer> days = new ArrayList<Integer>();
    private ArrayList<Integer> directions = new ArrayList<Integer>();
    private int fromHour;
    private int fromMinute;
    private int toHour;
    private int toMinute;
    private int frequency;
    private int trigger;
    private int windMin;
    private int windMax = NO_MAX;
    private int spotId;
    /**
     * The spot and spotId are set separately; setting one does not update the other.
     */
    private Spot spot;
    private String alertName;
    private String models;
    private String modelRange;
    private int alertDeviceId;

    public int getAlertId() {
        return alertId;
    }

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ArrayList<Integer> getDays() {
        return days;
    }

    /**
     * Keeps the caller's list as given, null included.
     */
    public void setDays(ArrayList<Integer> days) {
        this.days = days;
    }

    public ArrayList<Integer> getDirections() {
        return directions;
    }

    public void setDirections(ArrayList<Integer> directions) {
        this.directions = directions;
    }

    /**
     * No range check is made; the values are stored and later formatted as they are.
     */
    public void setFromTime(int hour, int minute) {
        this.fromHour = hour;
        this.fromMinute = minute;
    }

    public void setToTime(int hour, int minute) {
        this.toHour = hour;
        this.toMinute = minute;
    }

    /**
     * "HH:mm", e.g. "07:30".
     */
    public String getFromTime() {
        return String.format(Locale.US, "%02d:%02d", fromHour, fromMinute);
    }

    public String getToTime() {
        // Formatted like getFromTime: hour 18 and minute 5 give "18:05".
        return String.format(Locale.US, "%02d:%02d", toHour, toMinute);
    }

    public int getFromHour() {
        return fromHour;
    }

    public int getFromMinute() {
        return fromMinute;
    }

    public int getToHour() {
        return toHour;
    }

    public int getToMinute() {
        return toMinute;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    /**
     * 1 = average, 2 = gust.
     */
    public int getTrigger() {
        // Kept as the int given; the setter does not check it against these two values.
        return trigger;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    /**
     * In mph.
     */
    public int getWindMin() {
        return windMin;
    }

    /**
     * Converts the value from unit to mph before keeping it.
     */
    public void setWindMin(int windMin, String unit) {
        // With a null unit or mph, the value is kept as given; any other unit is converted first,
        // so the getter always reads mph.
        this.windMin = toMph(windMin, unit);
    }

    /**
     * In mph; 9999 means no maximum.
     */
    public int getWindMax() {
        return windMax;
    }

    /**
     * Converts the value from unit to mph before keeping it; 9999 (no maximum) is kept as it is.
     */
    public void setWindMax(int windMax, String unit) {
        // 9999 in any unit stays 9999; any other value, such as 30 in a non-mph unit, is converted
        // to mph before it is stored.
        this.windMax = windMax == NO_MAX ? NO_MAX : toMph(windMax, unit);
    }

    private static int toMph(int value, String unit) {
        // A null unit is treated as mph, and the comparison ignores case.
        if (unit == null || Util.MILES_PER_HOUR.equalsIgnoreCase(unit)) {
            return value;
        }
        // Any other unit goes through Util.convertSpeed with mph as the target.
        return Util.convertSpeed(unit, Util.MILES_PER_HOUR, value);
    }

    public int getSpotId() {
        return spotId;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public Spot getSpot() {
        return spot;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    /**
     * Comma-separated model ids; "-1" means all models, "" no forecast alert.
     */
    public String getModels() {
        // Only stored and returned; nothing here checks the format.
        return models;
    }

    public void setModels(String models) {
        this.models = models;
    }

    /**
     * "Extended", "Short Range" or "".
     */
    public String getModelRange() {
        return modelRange;
    }

    public void setModelRange(String modelRange) {
        this.modelRange = modelRange;
    }

    public int getAlertDeviceId() {
        return alertDeviceId;
    }

    public void setAlertDeviceId(int alertDeviceId) {
        this.alertDeviceId = alertDeviceId;
    }
}
