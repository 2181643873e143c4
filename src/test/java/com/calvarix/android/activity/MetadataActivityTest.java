/*
 * Opens the metadata screen after storing knots as the wind unit, passing a spot name and a source
 * message in its intent. It then checks that the title is the spot name and that the metadata text
 * is the source line and the unit line with a blank line between them.
 */
package com.calvarix.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataActivityTest {

    @Test
    public void namesTheSpotsSourceAndTheChosenWindUnit() throws Exception {
        Application app = TestHost.bootDevice();
        // commit() writes synchronously, so the unit is stored before the activity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wind_speed_unit", "kts").commit();
        Intent intent = new Intent(app, MetadataActivity.class)
                .putExtra("spotName", "Gullwing Point").putExtra("spotSourceMessage", "Harbour office anemometer");
        MetadataActivity screen = Robolectric.buildActivity(MetadataActivity.class, intent).setup().get();
        assertEquals("Gullwing Point", screen.getTitle().toString());
        assertEquals("Data source: Harbour office anemometer\n\nWind speeds are shown in kts.",
                ((TextView) screen.findViewById(R.id.metadata)).getText().toString());
    }
}
