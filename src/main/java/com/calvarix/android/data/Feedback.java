/*
 * Holds one feedback submission; its three values are set only in the constructor and are then
 * only read, since there are no setters.
 */
package com.calvarix.android.data;

/**
 * A user's comment on a published pro forecast, sent by forecast/addFeedback.
 */
public class Feedback {
    private int forecastId;
    private int publishedForecastId;
    private String text;

    public Feedback(int forecastId, int publishedForecastId, String text) {
        this.forecastId = forecastId;
        this.publishedForecastId = publishedForecastId;
        this.text = text;
    }

    public int getForecastId() {
        return forecastId;
    }

    public int getPublishedForecastId() {
        return publishedForecastId;
    }

    public String getText() {
        return text;
    }
}
