/*
 * Adds the feedback's forecast ids and text to the first URL builder, then lets the base Request
 * send it.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.net.Uri;

import com.calvarix.android.data.Feedback;

import org.json.JSONObject;

/**
 * Sends a comment on a pro forecast (forecast/addFeedback). Nobody waits for the answer.
 */
public class FeedbackRequest extends Request {

    private Feedback feedback;

    public FeedbackRequest(Context context, Feedback feedback) {
        super(context);
        this.feedback = feedback;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        // Only params[0] gets the fields, so the caller must pass at least one builder and a
        // non-null feedback; null text is sent as an empty string, escaped by Uri.encode.
        params[0].addParameter("forecast_id", feedback.getForecastId())
                .addParameter("published_forecast_id", feedback.getPublishedForecastId())
                .addParameter("feedback", Uri.encode(feedback.getText() != null ? feedback.getText() : ""));
        return super.doInBackground(params);
    }
}
