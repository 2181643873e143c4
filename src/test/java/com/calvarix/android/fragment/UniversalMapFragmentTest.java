package com.calvarix.android.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniversalMapFragmentTest {
    StartActivity activity;
    UniversalMapFragment fragment;
    GoogleMap map;

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        open();
        System.out.println("CAM " + map.getCameraPosition());
        tap(new LatLng(36.952, -122.026));
        System.out.println("CARD " + texts(fragment.getView().findViewById(R.id.view_spot)) + " vis " + fragment.getView().findViewById(R.id.view_spot).getVisibility());
        fragment.getView().findViewById(R.id.map_type_button).performClick();
        run(2);
        for (Fragment f : fragment.getChildFragmentManager().getFragments()) System.out.println("CHILD " + f);
        DialogFragment sheet = (DialogFragment) fragment.getChildFragmentManager().getFragments().get(1);
        RecyclerView list = sheet.getDialog().findViewById(R.id.map_type_list_view);
        System.out.println("ROWS " + list.getChildCount() + " " + texts(list));
    }

    void open() throws Exception {
        Application app = TestHost.bootDevice();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("primary_activity", "Fishing").putBoolean("hide_onboarding", true)
                .putInt("lastSelectedTabId", R.id.tab_map).commit();
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        run(10);
        fragment = (UniversalMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root);
        SupportMapFragment smf = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.MultiFlipperMap);
        smf.getMapAsync(m -> map = m);
        run(1);
    }

    void tap(LatLng at) throws InterruptedException {
        View view = ((ViewGroup) fragment.getView().findViewById(R.id.MultiFlipperMap)).getChildAt(0);
        Point p = map.getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        run(2);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }
}
