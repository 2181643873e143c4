/*
 * Drives the alerts configuration fragment through the same methods its screens call, against a
 * booted test device with a signed-up account. Each test first creates server state through
 * AlertAccount and then opens the fragment from the alerts tab. It then changes switches and reads
 * the server's settings back, checking that they match the fragment's own alert list.
 * TestHost.settle() follows every action so that queued requests and UI work finish before
 * anything is asserted.
 */
package com.calvarix.android.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.ViewModelProvider;

import com.braravio.library.WFHelper;
import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import earth.tempest.alertui.model.Spot;
import earth.tempest.alertui.model.TopLevelAlert;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * The alerts configuration (alerts tab, Settings), driven through the actions its Compose screens
 * call: government alerts, alerts where the phone is, and a spot's wind alert.
 */
@RunWith(RobolectricTestRunner.class)
public class TopLevelAlertsConfigurationFragmentTest {

    private StartActivity activity;
    private TopLevelAlertsConfigurationFragment fragment;

    /**
     * Builds and starts StartActivity, taps the alerts tab, then taps the view showing the
     * Settings string inside the root container, settling after each step so the next one sees the
     * screen it opened. The cast assumes the configuration fragment is what now sits in R.id.root.
     */
    private void openFromAlertsTab() throws Exception {
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        activity.findViewById(R.id.tab_alerts).performClick();
        TestHost.settle();
        AlertAccount.withText(activity.findViewById(R.id.root), activity.getString(R.string.Settings)).performClick();
        TestHost.settle();
        fragment = (TopLevelAlertsConfigurationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /**
     * Searches the fragment's current alert list linearly for the first entry with the given alert
     * type. It expects the list to be loaded already, which openFromAlertsTab's settling provides.
     * If no entry matches, the AssertionError includes the whole list, so the failure shows what
     * was actually there.
     */
    private TopLevelAlert type(String alertType) {
        for (TopLevelAlert alert : fragment.getAlerts().getValue()) {
            if (alert.getAlertType().equals(alertType)) return alert;
        }
        throw new AssertionError(alertType + " not in " + fragment.getAlerts().getValue());
    }

    @Test
    public void governmentAlertsAndTheCurrentLocationAreSwitchedOn() throws Exception {
        // The device is booted and the account signed up before the activity is built, so the
        // fragment loads a member's alert settings on its first load.
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        openFromAlertsTab();
        // Preconditions for the rest of the test: location permission is reported as granted, and
        // government alerts start out disabled.
        assertTrue(fragment.getLocationPermissionGranted().getValue());
        assertFalse(type("gov_alerts").getEnabled());

        // The switches of the gov_alerts screen: the type itself, then the current location.
        new ViewModelProvider(activity).get(AlertsViewModel.class)
                .updateAlertSettings(WFHelper.getInstance().getToken(app), type("gov_alerts"), true);
        // The location switch is flipped after the type update has been requested. The single
        // settle then lets both requests finish before the server is read.
        fragment.toggleCurrentLocationAlert(true);
        TestHost.settle();

        // Reads back what the server stored. The current_location coordinates must equal
        // TestHost's device location to within 1e-6 degrees, and its name must equal the place
        // name the fragment shows.
        JsonObject server = AlertAccount.settings(app, "gov_alerts");
        assertTrue(server.get("enabled").getAsBoolean());
        JsonObject here = server.getAsJsonObject("current_location");
        assertTrue(here.get("enabled").getAsBoolean());
        assertEquals(TestHost.LAT, here.get("lat").getAsDouble(), 1e-6);
        assertEquals(TestHost.LON, here.get("lon").getAsDouble(), 1e-6);
        assertEquals(fragment.getCurrentLocation().getValue(), here.get("location_name").getAsString());
        // The fragment's own copy of gov_alerts must reflect the change too, not only the server.
        assertTrue(type("gov_alerts").getCurrentLocationEnabled());

        // Switching the location back off clears the flag both on the server and in the fragment's
        // list.
        fragment.toggleCurrentLocationAlert(false);
        TestHost.settle();
        assertFalse(AlertAccount.settings(app, "gov_alerts").getAsJsonObject("current_location").get("enabled").getAsBoolean());
        assertFalse(type("gov_alerts").getCurrentLocationEnabled());
    }

    @Test
    public void aSpotsWindAlertIsListedAndSwitchedOff() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        // Creates a wind alert for spot 1002 with threshold 18 between 06:00 and 20:00. The
        // returned id is the one the spot entry must carry as its CalvaRixId.
        int id = AlertAccount.addAlert(app, 1002, 18, "06:00", "20:00");
        openFromAlertsTab();

        List<Spot> spots = type("wind_alerts").getSpots();
        assertEquals(1, spots.size());
        assertEquals("Harrow Beach", spots.get(0).getName());
        assertEquals(1002, spots.get(0).getId());
        assertEquals(id, spots.get(0).getCalvaRixId());
        assertTrue(spots.get(0).getEnabled());

        // The spot's switch on the wind_alerts screen; toggleAlert returns a Result, so its JVM
        // name carries a suffix.
        List<Object> results = new ArrayList<>();
        // Every public method whose name starts with toggleAlert is called. Each call gets the
        // alert id, false, and a Continuation as the trailing argument that a suspend function
        // takes on the JVM. If more than one method matched, results would hold more than one
        // entry and the assertion below would fail.
        for (Method m : TopLevelAlertsConfigurationFragment.class.getMethods()) {
            if (!m.getName().startsWith("toggleAlert")) continue;
            // The continuation runs with an empty coroutine context. resumeWith receives the
            // Kotlin Result the call completes with and records it for the assertion.
            m.invoke(fragment, id, false, new Continuation<Object>() {
                public CoroutineContext getContext() {
                    return EmptyCoroutineContext.INSTANCE;
                }

                public void resumeWith(Object result) {
                    results.add(result);
                }
            });
        }
        TestHost.settle();

        // Exactly one call must have completed, and it must have completed successfully with Unit,
        // which is how Result prints.
        assertEquals("[Success(kotlin.Unit)]", results.toString());
        // The server-side alert with that id is now disabled.
        assertFalse(AlertAccount.alert(app, id).get("enabled").getAsBoolean());
    }
}
