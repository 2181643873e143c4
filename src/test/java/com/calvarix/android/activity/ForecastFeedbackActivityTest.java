/*
 * Sends forecast feedback through its screen, then reads what the server stored by reflection on
 * its fields, so the check is made on the server side and not on the app's request.
 */
package com.calvarix.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForecastFeedbackActivityTest {

    /** The feedback the stand-in server has stored, with this text. */
    @SuppressWarnings("unchecked")
    private static List<JsonObject> storedFeedback(String text) throws Exception {
        // running is read with get(null), so it is a static field holding the live server;
        // feedback is that server's list of stored items.
        Field running = StandInServer.class.getDeclaredField("running");
        Field feedback = StandInServer.class.getDeclaredField("feedback");
        running.setAccessible(true);
        feedback.setAccessible(true);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : (List<JsonObject>) feedback.get(running.get(null))) {
            if (item.get("text").getAsString().equals(text)) found.add(item);
        }
        return found;
    }

    @Test
    public void submitSendsTheTypedFeedbackForTheForecast() throws Exception {
        Application app = TestHost.bootDevice();
        Intent intent = new Intent(app, ForecastFeedbackActivity.class)
                .putExtra("mForecastId", 701).putExtra("mPublishedForecastId", 9001);
        ForecastFeedbackActivity screen = Robolectric.buildActivity(ForecastFeedbackActivity.class, intent).setup().get();
        assertEquals("Feedback", screen.mTitle.getText().toString());

        screen.findViewById(R.id.submitFeedback).performClick();
        // A blank submit is refused at once with a toast and no request, so no settle is needed.
        assertEquals("Feedback is blank.", ShadowToast.getTextOfLatestToast());

        // The random suffix makes the text unique to this run, and the &, + and % in it must reach
        // the server unchanged for the exact match below to succeed.
        String text = "Wind came early & stayed 20+ kts, 100% right " + UUID.randomUUID();
        ((EditText) screen.findViewById(R.id.feedbackEditText)).setText(text);
        screen.findViewById(R.id.submitFeedback).performClick();
        TestHost.settle();
        List<JsonObject> stored = storedFeedback(text);
        // Exactly one match means a single submit sent the feedback once.
        assertEquals(1, stored.size());
        assertEquals(701, stored.get(0).get("forecast_id").getAsInt());
        assertEquals(9001, stored.get(0).get("published_forecast_id").getAsInt());
    }
}
