/*
 * Checks the wind list screens of StartActivity: the location list, the nearby list, the search
 * tab and its sort setting, and the text shown when a list is empty. Before each test, a device is
 * booted and a primary activity and hidden onboarding are stored. openTab then picks the first tab
 * through the stored lastSelectedTabId. Lists are read as row titles through ListsTestSupport. The
 * view helpers below search whichever fragment ShellScreen reports as the current screen, so they
 * follow fragment replacements.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.ListsTestSupport.row;
import static com.calvarix.android.ListsTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WindListFragmentTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void boot() throws Exception {
        app = TestHost.bootDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Committed before any StartActivity is built, so every activity in these tests starts
        // with these values.
        prefs.edit().putString("primary_activity", "Fishing").putBoolean("hide_onboarding", true).commit();
    }

    /**
     * Chooses the tab by storing its id before building, and settle lets the screen's loads
     * finish. Each call builds a new activity, which the search test uses to check what a reopened
     * wind list tab shows.
     */
    private StartActivity openTab(int tabId) throws Exception {
        prefs.edit().putInt("lastSelectedTabId", tabId).commit();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        return activity;
    }

    /**
     * Looked up again on each call, so after replaceFragment it already gives the new screen's
     * root view.
     */
    private static View screen(StartActivity activity) {
        return ShellScreen.screen(activity).getView();
    }

    private static RecyclerView list(StartActivity activity) {
        return screen(activity).findViewById(R.id.wind_list_recycler);
    }

    private static String emptyText(StartActivity activity) {
        TextView empty = screen(activity).findViewById(R.id.wind_list_empty);
        // Gives "" when the empty view is hidden, so matching a message also proves it is shown.
        // isShown also needs every parent to be visible.
        return empty.isShown() ? empty.getText().toString() : "";
    }

    @Test
    public void locationListShowsStationsAroundTheDeviceAndOpensTheTappedOne() throws Exception {
        StartActivity activity = openTab(R.id.tab_windlist);
        assertTrue(ShellScreen.screen(activity) instanceof WindListFragment);
        assertTrue(ShellScreen.texts(screen(activity)).contains("Wind List"));
        // The server's rank order is kept; the premium station is listed locked for a guest.
        assertEquals(Arrays.asList("Gullwing Point", "Harrow Beach", "Larkspur Jetty"), rows(list(activity)).subList(0, 3));
        // The locked row shows Upgrade in its wind column instead of a reading.
        assertEquals("Upgrade", ((TextView) row(list(activity), "Harrow Beach").findViewById(R.id.spot_wind)).getText().toString());
        // texts gathers every text on the row, so a missing direction must not be printed as the
        // word null.
        assertFalse("a hidden direction shows as nothing", ShellScreen.texts(row(list(activity), "Harrow Beach")).contains("null"));
        TextView upgradeBar = screen(activity).findViewById(R.id.wind_list_upgrade_bar);
        // The bar counts the locked stations; one here gives the singular wording.
        assertEquals("1 Plus or Pro station nearby. Upgrade to see it.", upgradeBar.getText().toString());

        // Tapping an unlocked row starts SpotDetailActivity directly with the station id 1001.
        row(list(activity), "Gullwing Point").performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, detail.getIntExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, 0));

        // Tapping the locked row adds a WindListUpgradeFragment as a child of the screen and
        // starts no activity. settle lets the child transaction commit before the lookup.
        row(list(activity), "Harrow Beach").performClick();
        TestHost.settle();
        assertNotNull(ShellScreen.screen(activity).getChildFragmentManager().findFragmentByTag("WindListUpgradeFragment"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The nearby screen lists the same stations nearest first.
        activity.replaceFragment(NearByFragment.newUseLatLonInstance((float) TestHost.LAT, (float) TestHost.LON));
        TestHost.settle();
        assertTrue(ShellScreen.texts(screen(activity)).contains("Nearby"));
        // Same stations, nearest first: Cinder Cove now ranks third, where the location list had
        // Larkspur Jetty.
        assertEquals(Arrays.asList("Gullwing Point", "Harrow Beach", "Cinder Cove"), rows(list(activity)).subList(0, 3));
    }

    @Test
    public void searchTabListsThePlaceAndTheWindListTabReopensThere() throws Exception {
        StartActivity activity = openTab(R.id.tab_search);
        ((EditText) screen(activity).findViewById(R.id.search_field)).setText("Laguna Shores");
        screen(activity).findViewById(R.id.search_button).performClick();
        TestHost.settle();
        // The result rows for Laguna Shores, expected again after the wind list tab is reopened.
        List<String> laguna = Arrays.asList("Pelican Reach", "Breakwater Nine", "Saltgrass Bend");
        assertTrue(ShellScreen.texts(screen(activity)).contains("Laguna Shores"));
        assertEquals(laguna, rows(list(activity)));

        // The search point is kept as the wind list's place (mode 2).
        assertEquals(2, prefs.getInt("wind_list_mode", 0));
        // Example: the search point's latitude is stored as last_lat and must be within 0.01 of
        // 27.8.
        assertEquals(27.8, prefs.getFloat("last_lat", 0), 0.01);
        // A fresh StartActivity on the wind list tab reads the stored mode and place and lists the
        // Laguna stations again.
        StartActivity reopened = openTab(R.id.tab_windlist);
        assertEquals(laguna, rows(list(reopened)));
    }

    @Test
    public void emptyListsSayWhy() throws Exception {
        StartActivity activity = openTab(R.id.tab_search);
        // With the field still empty, the search is refused with a toast and the search screen
        // stays current.
        screen(activity).findViewById(R.id.search_button).performClick();
        assertEquals("Enter a place or spot name.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShellScreen.screen(activity) instanceof WindListSearchFragment);

        ((EditText) screen(activity).findViewById(R.id.search_field)).setText("Atlantis");
        screen(activity).findViewById(R.id.search_button).performClick();
        TestHost.settle();
        assertEquals("No spots found.", emptyText(activity));
        // The term is stored even when it finds nothing.
        assertEquals("Atlantis", prefs.getString("searchTerm", ""));

        // With both location permissions denied, a nearby list based on the device location shows
        // LocationUnavailable as its empty text.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.replaceFragment(NearByFragment.newUseLocationInstance());
        TestHost.settle();
        assertEquals(app.getString(R.string.LocationUnavailable), emptyText(activity));

        // With no active network, a list for a fixed lat/lon shows No internet connection as its
        // empty text.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.replaceFragment(WindListFragment.newUseLatLonInstance(27.8f, -97.1f));
        TestHost.settle();
        assertEquals("No internet connection", emptyText(activity));
    }

    @Test
    public void searchSortSettingStoresTheChosenOrderAndCloses() throws Exception {
        StartActivity activity = openTab(R.id.tab_search);
        // SearchFragment is added on top. Tapping Distance stores "1" under sort_order_search and
        // returns to the WindListSearchFragment underneath.
        activity.addFragment(new SearchFragment());
        TestHost.settle();
        ShellScreen.click(screen(activity), "Distance");
        TestHost.settle();
        assertEquals("1", prefs.getString("sort_order_search", ""));
        assertTrue(ShellScreen.screen(activity) instanceof WindListSearchFragment);
    }
}
