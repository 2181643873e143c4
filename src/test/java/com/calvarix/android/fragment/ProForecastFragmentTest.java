/*
 * Tests the Pro Forecasts screen reached from the side menu: region grouping, season status,
 * opening forecasts, the recently viewed store and the extended forecasts page. The app is started
 * through AccountTestSupport and the fragment is swapped in. The test then reads the list's texts
 * and taps rows through helpers that share the list field. A pause and resume of the activity
 * stands in for returning from a forecast page, after which the Recently Viewed section must be
 * shown.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.AccountTestSupport.nextStarted;
import static com.calvarix.android.AccountTestSupport.pass;
import static com.calvarix.android.AccountTestSupport.shown;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.ProForecast;
import com.calvarix.android.data.RecentlyViewedProForecastStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * "Pro Forecasts" from the side menu: the server's operational forecasts grouped by region, a tap
 * opening the forecast page and listing it under "Recently Viewed" (newest first, no repeats).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProForecastFragmentTest {

    /**
     * Set by the test once the fragment's view exists; tap and statusOf both read it.
     */
    private ListView list;

    /**
     * Finds the view showing the name, fails with all list texts if it is absent, and clicks the
     * row at that view's position with the adapter's item id.
     */
    private void tap(String name) {
        View row = ShellScreen.find(list, name);
        assertNotNull(name + " in " + ShellScreen.texts(list), row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Ids of the forecasts the store currently holds, in the store's order.
     */
    private List<String> recentIds() {
        List<String> ids = new ArrayList<>();
        for (ProForecast f : RecentlyViewedProForecastStore.getRecentForecasts(RuntimeEnvironment.getApplication())) {
            ids.add(f.forecastId);
        }
        return ids;
    }

    @Test
    public void forecastsByRegionAndTappedOnesListedAsRecentlyViewed() throws Exception {
        // pass(500) gives the fragment time to load the forecast list before its view is read.
        ActivityController<StartActivity> controller = AccountTestSupport.startApp();
        controller.get().replaceFragment(new ProForecastFragment());
        pass(500);
        ProForecastFragment fragment = shown(controller.get(), ProForecastFragment.class);
        list = fragment.getView().findViewById(R.id.proForecastList);

        List<String> texts = ShellScreen.texts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("Professional Meteorologist Forecasts",
                "Crescent Bay Coast", "Crescent Bay Daily", "Dune Coast", "Dune Coast Daily", "Extended Forecasts")));
        assertEquals("in season", "Active", statusOf("Crescent Bay Daily"));
        assertEquals("off season", "Inactive", statusOf("Dune Coast Daily"));

        // Crescent Bay Daily is tapped, then Laguna Shores Weekly, then Crescent Bay Daily again,
        // and each tap must start the detail activity with the tapped name. With newest first and
        // no repeats, the second tap moves Crescent Bay Daily back to the front instead of adding
        // it again, so the store holds two ids.
        for (String name : new String[]{"Crescent Bay Daily", "Laguna Shores Weekly", "Crescent Bay Daily"}) {
            tap(name);
            Intent detail = nextStarted();
            assertEquals(DailyBriefingsDetailViewActivity.class.getName(), AccountTestSupport.className(detail));
            assertEquals(name, detail.getStringExtra("forecastName"));
        }
        assertEquals(List.of("701", "702"), recentIds());

        // Pausing and resuming makes the fragment show the Recently Viewed section that the taps
        // above filled.
        controller.pause().resume();   // back from the forecast page
        pass(200);
        assertTrue(ShellScreen.texts(list).contains("Recently Viewed Pro Forecasts"));
        // Extended Forecasts is a list row that opens a separate fragment, not the detail
        // activity.
        tap("Extended Forecasts");
        pass(200);
        ProForecastExtendedFragment extended = shown(controller.get(), ProForecastExtendedFragment.class);
        assertTrue(ShellScreen.texts(extended.requireView()).contains("Pacific Coast Extended Outlook"));
    }

    /**
     * Starts at the parent of the view showing the name and climbs until it reaches an ancestor
     * that contains a forecastStatus view. The first such ancestor is the row holding both, so the
     * status read belongs to that forecast.
     */
    private String statusOf(String name) {
        View row = (View) ShellScreen.find(list, name).getParent();
        while (row.findViewById(R.id.forecastStatus) == null) row = (View) row.getParent();
        return ((android.widget.TextView) row.findViewById(R.id.forecastStatus)).getText().toString();
    }
}
