package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.calvarix.android.activity.SpotDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home-screen widget: each one shows the latest reading of its spot and opens it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateServiceTest {

    @Test
    public void aWidgetShowsItsSpotsReadingAndOpensTheSpot() throws Exception {
        Application app = TestHost.bootDevice();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        int spotWidget = shadowOf(widgets).createWidget(CalvaRixWidgetProvider.class, R.layout.widget_spot);
        int emptyWidget = shadowOf(widgets).createWidget(CalvaRixWidgetProvider.class, R.layout.widget_spot);
        app.getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, 0).edit().putInt("calvarix_widget" + spotWidget, 1001).commit();
        assertFalse("widgets are refreshed on an alarm", shadowOf(alarms).getScheduledAlarms().isEmpty());

        WidgetUpdateService service = Robolectric.buildService(WidgetUpdateService.class).create().get();
        service.onHandleWork(new Intent().putExtra(WidgetUpdateService.EXTRA_WIDGET_IDS, new int[]{spotWidget, emptyWidget}));
        TestHost.settle();

        View shown = shadowOf(widgets).getViewFor(spotWidget);
        assertEquals("Gullwing Point", text(shown, R.id.widget_spot_name));
        assertTrue(text(shown, R.id.widget_wind_speed), text(shown, R.id.widget_wind_speed).matches("\\d+ \\(\\d+\\) mph"));
        assertEquals(app.getString(R.string.widget_no_spot), text(shadowOf(widgets).getViewFor(emptyWidget), R.id.widget_spot_name));

        shown.findViewById(R.id.widget_root).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1001, opened.getIntExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, -1));

        // refresh "never" stops the alarm
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widget_update_interval", "0").commit();
        assertFalse(CalvaRixWidgetProvider.isReminderServiceAlarmSet(app));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
