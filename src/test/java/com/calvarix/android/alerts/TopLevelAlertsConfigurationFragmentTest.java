package com.calvarix.android.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
 * The alerts configuration (alerts tab, Settings): government alerts, alerts at the current
 * location and each spot's wind alert, driven through the actions its screens call.
 */
@RunWith(RobolectricTestRunner.class)
public class TopLevelAlertsConfigurationFragmentTest {

    private StartActivity activity;

    private TopLevelAlertsConfigurationFragment openFromAlertsTab() throws Exception {
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        activity.findViewById(R.id.tab_alerts).performClick();
        TestHost.settle();
        AlertAccount.withText(activity.findViewById(R.id.root), activity.getString(R.string.Settings)).performClick();
        TestHost.settle();
        return (TopLevelAlertsConfigurationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    private static TopLevelAlert type(TopLevelAlertsConfigurationFragment fragment, String alertType) {
        for (TopLevelAlert alert : fragment.getAlerts().getValue()) {
            if (alert.getAlertType().equals(alertType)) return alert;
        }
        return null;
    }

    @Test
    public void governmentAlertsAndTheCurrentLocationAreSwitchedOnAtTheAlertSystem() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        TopLevelAlertsConfigurationFragment fragment = openFromAlertsTab();
        assertTrue(fragment.getLocationPermissionGranted().getValue());
        assertEquals(app.getString(R.string.CurrentLocation), fragment.getCurrentLocation().getValue());
        TopLevelAlert gov = type(fragment, "gov_alerts");
        assertNotNull(fragment.getAlerts().getValue().toString(), gov);
        assertFalse(gov.getEnabled());

        // The government-alerts switch of the gov_alerts screen.
        new ViewModelProvider(activity).get(AlertsViewModel.class)
                .updateAlertSettings(WFHelper.getInstance().getToken(app), gov, true);
        TestHost.settle();
        // The current-location switch of the same screen.
        fragment.toggleCurrentLocationAlert(true);
        TestHost.settle();

        JsonObject server = AlertAccount.settings(app, "gov_alerts");
        assertTrue(server.get("enabled").getAsBoolean());
        JsonObject here = server.getAsJsonObject("current_location");
        assertTrue(here.get("enabled").getAsBoolean());
        assertEquals(TestHost.LAT, here.get("lat").getAsDouble(), 1e-6);
        assertEquals(TestHost.LON, here.get("lon").getAsDouble(), 1e-6);
        assertEquals(app.getString(R.string.CurrentLocation), here.get("location_name").getAsString());
        assertTrue(type(fragment, "gov_alerts").getCurrentLocationEnabled());

        fragment.toggleCurrentLocationAlert(false);
        TestHost.settle();
        assertFalse(AlertAccount.settings(app, "gov_alerts").getAsJsonObject("current_location").get("enabled").getAsBoolean());
        assertFalse(type(fragment, "gov_alerts").getCurrentLocationEnabled());
    }

    @Test
    public void aSpotsWindAlertIsListedAndSwitchedOff() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        int id = AlertAccount.addAlert(app, 1002, 18, "06:00", "20:00");
        TopLevelAlertsConfigurationFragment fragment = openFromAlertsTab();

        TopLevelAlert wind = type(fragment, "wind_alerts");
        assertTrue(wind.getCanAddSpot());
        assertEquals(1, wind.getSpots().size());
        Spot spot = wind.getSpots().get(0);
        assertEquals("Harrow Beach", spot.getName());
        assertEquals(1002, spot.getId());
        assertEquals(id, spot.getCalvaRixId());
        assertTrue(spot.getEnabled());

        // The spot's switch on the wind_alerts screen. toggleAlert returns a Result, so its JVM
        // name carries a suffix.
        List<Object> results = new ArrayList<>();
        Method toggleAlert = null;
        for (Method m : TopLevelAlertsConfigurationFragment.class.getMethods()) {
            if (m.getName().startsWith("toggleAlert")) toggleAlert = m;
        }
        toggleAlert.invoke(fragment, spot.getCalvaRixId(), false, new Continuation<Object>() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(Object result) {
                results.add(result);
            }
        });
        TestHost.settle();

        assertEquals("[Success(kotlin.Unit)]", results.toString());
        assertFalse(AlertAccount.alert(app, id).get("enabled").getAsBoolean());
    }
}
