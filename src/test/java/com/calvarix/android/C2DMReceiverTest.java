/*
 * Feeds C2DMReceiver the two kinds of intent it handles by calling onReceive directly. It then
 * checks what each leaves behind: a posted notification, or a stored registration key plus a
 * device on the test server. push builds a message intent whose station id arrives as a string.
 * The spot that the notification opens needs that id as a number.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.alerts.AlertAccount;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/** Push messages: an alert becomes a notification; a registration makes this phone an alert device. */
@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

    private static Intent push(String stationId) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Wind 18 mph from the W")
                .putExtra("station_id", stationId).putExtra("station_name", "Harrow Beach");
    }

    @Test
    public void anAlertMessageBecomesANotificationOpeningTheSpot() throws Exception {
        Application app = TestHost.bootDevice();
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        new C2DMReceiver().onReceive(app, push("1002"));

        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Harrow Beach", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wind 18 mph from the W", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.android.calvarix.Notification", n.getChannelId());
        // Auto-cancel makes a tap on the notification remove it as well.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SpotDetailActivity.class.getName(), opens.getComponent().getClassName());
        // The string extra "1002" reaches the opened screen as the int 1002.
        assertEquals(1002, opens.getIntExtra("NOTIFICATION_SPOT_ID", -1));

        // A message without a readable station is dropped.
        manager.cancelAll();
        // The earlier notification was cleared, so a count of zero speaks only of this message;
        // "Harrow" is not a number, so nothing is posted.
        new C2DMReceiver().onReceive(app, push("Harrow"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aRegistrationIdMakesThisPhoneTheMembersAlertDevice() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);

        new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-talerts-1"));
        TestHost.settle();
        List<Object> ids = new ArrayList<>();
        // getAlertDeviceId is a Kotlin suspend function, so from Java it takes a Continuation and
        // its result arrives in resumeWith. A successful Result holds the bare value, so ids
        // prints as the id in brackets.
        AlertsManagerKt.getAlertDeviceId(app, new Continuation<Integer>() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(Object result) {
                ids.add(result);
            }
        });
        TestHost.settle();

        // The registration id is kept on the phone under c2dmPref as well as sent to the server.
        assertEquals("reg-talerts-1", app.getSharedPreferences("c2dmPref", 0).getString("registrationKey", null));
        JsonArray devices = AlertAccount.devices(app);
        assertEquals(1, devices.size());
        // The server stores the token as GCM_ followed by the registration id, and its device id
        // is the one the lookup returned.
        assertEquals("GCM_reg-talerts-1", devices.get(0).getAsJsonObject().get("token").getAsString());
        assertEquals("[" + devices.get(0).getAsJsonObject().get("id").getAsInt() + "]", ids.toString());
    }
}
