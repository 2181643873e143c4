package com.calvarix.android.data;

import java.io.Serializable;

/**
 * A pro (operational) forecast from forecast/getAvailableOperationalForecasts. Serializable so
 * lists of it travel in fragment arguments, and Gson-stored by RecentlyViewedProForecastStore.
 */
public class ProForecast implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String forecastId;
    public String region;
    public String type;
    public String formattedDate;
    public String headline;
    public String status;
    public String forecastMemberId;
    public float centerLat;
    public float centerLon;

    public ProForecast() {
    }
}
