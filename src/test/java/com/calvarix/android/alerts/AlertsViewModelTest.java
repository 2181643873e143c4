/*
 * Checks how the app registers the device with the alert system. A new member signs up and a
 * StartActivity is started and settled. The test then reads the member's devices straight from the
 * server object's state by reflection, keyed by the device's FCM token. It expects the test
 * location, the current-location device name, the app's UUID and the default time zone. Signing
 * out through AlertsManagerKt.signOut must then remove that token's entry.
 */
package com.calvarix.android.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import androidx.lifecycle.ViewModelProvider;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.request.RequestManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TimeZone;

import server.StandInServer;

/** The device as the alert system knows it: said hello to at start, forgotten at sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AlertsViewModelTest {

    /** The alert system's devices of the signed-in member, by FCM token. */
    @SuppressWarnings("unchecked")
    private static JsonObject devices(Application app) throws Exception {
        // The running server and its alertUsers map are private fields, so they are read by
        // reflection; running is static, hence get(null).
        Field running = StandInServer.class.getDeclaredField("running");
        Field users = StandInServer.class.getDeclaredField("alertUsers");
        running.setAccessible(true);
        users.setAccessible(true);
        Map<String, JsonObject> byUser = (Map<String, JsonObject>) users.get(running.get(null));
        String member = RequestManager.getInstance(app).getUser().getMemberId();
        // The map is read while holding the running instance's monitor, and deepCopy returns a
        // snapshot that later server changes cannot alter.
        synchronized (running.get(null)) {
            // Users are keyed by "m" followed by the member id; a missing key makes get return
            // null and this line throw NullPointerException.
            return byUser.get("m" + member).getAsJsonObject("devices").deepCopy();
        }
    }

    @Test
    public void startSaysHelloWithTheDevicesPlaceAndSignOutForgetsIt() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();

        // getResult reads the token task's result directly, which requires the task to have
        // completed already.
        String fcm = FirebaseMessaging.getInstance().getToken().getResult();
        JsonObject device = devices(app).getAsJsonObject(fcm);
        // Coordinates must match within 1e-6 degrees to allow for rounding of doubles.
        assertEquals(TestHost.LAT, device.get("lat").getAsDouble(), 1e-6);
        assertEquals(TestHost.LON, device.get("lon").getAsDouble(), 1e-6);
        assertEquals(app.getString(R.string.CurrentLocation), device.get("device_name").getAsString());
        assertEquals(CalvaRixApplication.getUuid(app), device.get("unique_identifier").getAsString());
        assertEquals(TimeZone.getDefault().getID(), device.get("timezone").getAsString());

        // signOut receives the activity's own AlertsViewModel, taken from a ViewModelProvider
        // scoped to that activity.
        AlertsManagerKt.signOut(activity, new ViewModelProvider(activity).get(AlertsViewModel.class));
        TestHost.settle();
        assertFalse(devices(app).has(fcm));
    }
}
