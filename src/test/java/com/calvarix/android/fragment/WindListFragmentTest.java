package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WindListFragmentTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void boot() throws Exception {
        app = TestHost.bootDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("primary_activity", "Fishing").putBoolean("hide_onboarding", true).commit();
    }

    private StartActivity openTab(int tabId) throws Exception {
        prefs.edit().putInt("lastSelectedTabId", tabId).commit();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        return activity;
    }

    /** Names on the spot rows, top to bottom. */
    static List<String> rows(View screen, int recyclerId) {
        RecyclerView list = screen.findViewById(recyclerId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.spot_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void explore() throws Exception {
        StartActivity activity = openTab(R.id.tab_windlist);
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.root).getView();
        System.out.println("ROWS " + rows(root, R.id.wind_list_recycler));
        System.out.println("PREFS " + prefs.getAll());
    }
}
