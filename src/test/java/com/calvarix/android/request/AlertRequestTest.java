package com.calvarix.android.request;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvarix.android.TestHost;
import com.calvarix.android.alerts.AlertAccount;
import com.calvarix.android.data.Alert;
import com.calvarix.android.fragment.AllAlertsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A wind alert sent with addAlert reads back the same through AlertRequest. */
@RunWith(RobolectricTestRunner.class)
public class AlertRequestTest {

    @Test
    public void everySettingSurvivesTheRoundTrip() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        Alert sent = new Alert();
        sent.setSpotId(3001);
        sent.setWindMin(7, "mph");
        sent.setWindMax(Alert.NO_MAX, "mph");
        sent.setTrigger(2);
        sent.setFrequency(120);
        sent.setFromTime(22, 30);
        sent.setToTime(5, 15);
        sent.getDays().addAll(Arrays.asList(0, 6));
        sent.getDirections().addAll(Arrays.asList(4, 12));
        sent.setModels("3,5");
        sent.setModelRange("Extended");
        RequestManager.getInstance(app).addAlert(sent, new Handler(Looper.getMainLooper()));
        TestHost.settle();

        List<Integer> what = new ArrayList<>();
        UrlBuilder url = new UrlBuilder(app, "/wxengine/rest/alert/getAlerts");
        url.addParameter("device_type_ids", 5);
        new AlertRequest(app, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                what.add(msg.what);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        TestHost.settle();

        assertEquals(Arrays.asList(1), what);
        assertEquals(1, AllAlertsFragment.alertsList.size());
        Alert read = AllAlertsFragment.alertsList.get(0);
        assertEquals("Duinhaven Pier", read.getAlertName());
        assertEquals(3001, read.getSpotId());
        assertEquals(7, read.getWindMin());
        assertEquals(Alert.NO_MAX, read.getWindMax());
        assertEquals(2, read.getTrigger());
        assertEquals(120, read.getFrequency());
        assertEquals("22:30", read.getFromTime());
        assertEquals("05:15", read.getToTime());
        assertEquals(Arrays.asList(0, 6), read.getDays());
        assertEquals(Arrays.asList(4, 12), read.getDirections());
        assertEquals("3,5", read.getModels());
        assertEquals("Extended", read.getModelRange());
        assertEquals(true, read.isEnabled());
    }
}
