/*
 * Drives the home-screen widget end to end: a signed-up user with two spots in the profile gets
 * three widgets. Two of them go through the configure activity that the widget info names, where
 * the user picks Favorites and then a spot. The update service is then run by hand on all three
 * ids, and each widget's views are read back through the shadow widget manager and clicked. The
 * order matters: spots must be in the profile before configuring, and configuring must come before
 * the service runs, or the pick lists and readings would not be there.
 */
package com.calvarix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/** The home-screen widget: each one shows the latest reading of the spot picked for it and opens it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateServiceTest {
    /**
     * Namespace of the android: attributes, used below to read the configure attribute from the
     * widget info XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void aWidgetShowsItsSpotsReadingAndOpensTheSpot() throws Exception {
        Application app = TestHost.bootDevice();
        ListsTestSupport.signUp(app);
        // Each spot is added and settled before the next, so both requests have come back before
        // any widget is configured and Favorites can list both.
        for (int id : new int[]{1001, 1004}) {
            Spot spot = new Spot();
            spot.setSpotId(id);
            RequestManager.getInstance(app).addSpotToProfile(spot, new Handler(Looper.getMainLooper()));
            TestHost.settle();
        }
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Three widgets from the same provider and layout; the third is never configured and must
        // end up showing the no-spot text.
        int[] ids = shadowOf(widgets).createWidgets(CalvaRixWidgetProvider.class, R.layout.widget_spot, 3);
        assertFalse("widgets are refreshed on an alarm", shadowOf(alarms).getScheduledAlarms().isEmpty());
        configure(app, ids[0], "Gullwing Point");
        configure(app, ids[1], "Mallow Flats");

        // The service is created and its work method called directly with all three ids, instead
        // of waiting for the scheduled alarm to fire.
        WidgetUpdateService service = Robolectric.buildService(WidgetUpdateService.class).create().get();
        service.onHandleWork(new Intent().putExtra(WidgetUpdateService.EXTRA_WIDGET_IDS, ids));
        TestHost.settle();

        assertShowsAndOpens(app, ids[0], "Gullwing Point", 1001);
        assertShowsAndOpens(app, ids[1], "Mallow Flats", 1004);
        assertEquals(app.getString(R.string.widget_no_spot), text(shadowOf(widgets).getViewFor(ids[2]), R.id.widget_spot_name));

        // refresh "never" stops the alarm
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widget_update_interval", "0").commit();
        // Committing "0" for the interval is the only step between the earlier check that found an
        // alarm and these two checks.
        assertFalse(CalvaRixWidgetProvider.isReminderServiceAlarmSet(app));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /** Starts the configure activity named in the widget info, as a launcher does, and picks the spot. */
    private static void configure(Application app, int widget, String spot) throws Exception {
        XmlResourceParser info = app.getResources().getXml(R.xml.calvarix_widget_info);
        // Skips to the first start tag, the root element of the widget info, where the configure
        // attribute sits; next() alone moves the parser, so the loop body is empty.
        while (info.next() != XmlPullParser.START_TAG) {
        }
        // The activity class comes from the info's android:configure value, so the test follows
        // whatever class the resource names.
        Class<? extends Activity> configure = Class.forName(info.getAttributeValue(ANDROID, "configure")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(configure, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        TestHost.settle();
        pick("Favorites");
        pick(spot);
        // A launcher expects RESULT_OK with the same widget id back, and the last broadcast the
        // app sent must name this widget and no other.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widget, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertArrayEquals(new int[]{widget}, sent.get(sent.size() - 1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    private static void pick(String row) throws Exception {
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Rows are found by their text: ShellScreen.texts lists shown non-empty texts in tree
        // order, so its index matches the row position only while each row shows exactly one text.
        // A missing row gives -1.
        shadowOf(rows).performItemClick(ShellScreen.texts(rows).indexOf(row));
        TestHost.settle();
    }

    private static void assertShowsAndOpens(Application app, int widget, String name, int spotId) {
        View shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals(name, text(shown, R.id.widget_spot_name));
        // The wind text must look like "12 (18) mph", two whole numbers with the second in
        // brackets. The message is the text itself, so a failure shows what was there.
        assertTrue(text(shown, R.id.widget_wind_speed), text(shown, R.id.widget_wind_speed).matches("\\d+ \\(\\d+\\) mph"));
        shown.findViewById(R.id.widget_root).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), opened.getComponent().getClassName());
        // -1 marks a missing extra, so a widget that opens the detail screen without a spot id
        // fails here.
        assertEquals(spotId, opened.getIntExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, -1));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
