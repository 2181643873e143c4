/*
 * Opens the tide station list for a spot's latitude and longitude, with kilometres set as the
 * distance unit, and checks the list's texts. It then taps the first row and builds the tide
 * detail screen from the started intent to check that screen's station name and title.
 */
package com.calvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TideListActivityTest {

    @Test
    public void listsTideStationsNearestFirstAndOpensTheTappedOne() throws Exception {
        Application app = TestHost.bootDevice();
        // Kilometres make each distance end in " km"; commit writes the setting before the
        // activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("distance_unit", "km").commit();
        Intent intent = new Intent(app, TideListActivity.class).putExtra("spotLat", 27.76).putExtra("spotLon", -97.1);
        TideListActivity tides = Robolectric.buildActivity(TideListActivity.class, intent).setup().get();
        TestHost.settle();

        ListView list = tides.findViewById(R.id.TideActivityList);
        List<String> shown = ShellScreen.texts(list);
        assertEquals(shown.toString(), "Oyster Bar Tide Gauge", shown.get(0));
        // Names and distances alternate, so index 1 is the first station's distance: digits, one
        // decimal, then km, as in "12.3 km".
        assertTrue(shown.toString(), shown.get(1).matches("\\d+\\.\\d km"));
        assertEquals("Sandreed Tide Gauge", shown.get(2));

        // Row 0 is the nearest station, Oyster Bar Tide Gauge, so the detail screen built from its
        // intent must show that name.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(tides).getNextStartedActivity();
        TideDetailActivity station = Robolectric.buildActivity(TideDetailActivity.class, detail).setup().get();
        assertEquals("Oyster Bar Tide Gauge", ((TextView) station.findViewById(R.id.tide_station_name)).getText().toString());
        assertEquals("Oyster Bar Tide Gauge", station.getTitle().toString());
    }
}
