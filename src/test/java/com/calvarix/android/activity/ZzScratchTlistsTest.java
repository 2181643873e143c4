package com.calvarix.android.activity;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import com.calvarix.android.TestHost;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchTlistsTest {
    @Test
    public void scratch() throws Exception {
        Application app = TestHost.bootDevice();
        Intent i = new Intent(app, SpotDetailActivity.class).putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, 1003);
        SpotDetailActivity a = Robolectric.buildActivity(SpotDetailActivity.class, i).setup().get();
        TestHost.settle();
        Cursor c = app.getContentResolver().query(Spot.Spots.CONTENT_URI, null, null, null, null);
        System.out.println("CURSOR " + c + " count " + (c == null ? -1 : c.getCount()));
        Spot s = RequestManager.getInstance(app).getSpotById(1003);
        System.out.println("SPOT " + s + " " + (s == null ? "" : s.getName() + " " + s.getSpotId()));
        SpotDetailActivity b = Robolectric.buildActivity(SpotDetailActivity.class, i).setup().get();
        System.out.println("TEXTS " + ShellScreen.texts(b.getWindow().getDecorView()) + " title=" + b.mTitle.getText());
    }
}
