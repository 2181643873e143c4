package com.calvarix.android.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;

import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniversalMapFragmentTest {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = TestHost.bootDevice();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("primary_activity", "Fishing").putBoolean("hide_onboarding", true)
                .putInt("lastSelectedTabId", R.id.tab_map).commit();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        UniversalMapFragment map = (UniversalMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root);
        System.out.println("FRAG " + map);
        SupportMapFragment smf = (SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.MultiFlipperMap);
        final GoogleMap[] g = new GoogleMap[1];
        smf.getMapAsync(m -> g[0] = m);
        run(10);
        System.out.println("MAP " + g[0] + " cam " + g[0].getCameraPosition() + " view " + smf.getView().getWidth() + "x" + smf.getView().getHeight());
        System.out.println("PREFS " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
    }

    static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }
}
