/*
 * Exercises the spot detail screen under Robolectric. It is opened in two ways: by spot id, as the
 * favourites list does, or from a tapped wind-list row. The tests check the shown spot name, the
 * report WebView's last loaded URL, the tabs and their pages, and the favourite button for a guest
 * and then for a member. boot() runs before each test, and every helper builds the activity from
 * an intent and calls TestHost.settle before the screen is read. A station's report URL carries
 * its spot id, while a forecast point's carries its latitude and longitude.
 */
package com.calvarix.android.activity;

import static com.calvarix.android.ListsTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.ListsTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;
import com.calvarix.android.fragment.CompleteReportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpotDetailActivityTest {
    /**
     * Set afresh by boot() before each test; intents and ListsTestSupport calls use it.
     */
    private Application app;

    @Before
    public void boot() throws Exception {
        app = TestHost.bootDevice();
    }

    /** Opened as the favourites list does: by spot id alone. */
    private SpotDetailActivity open(int spotId) throws Exception {
        // KEY_PAGE 0 goes with the id; the reopen case below leaves it out so the screen asks for
        // the spot again.
        Intent intent = new Intent(app, SpotDetailActivity.class)
                .putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, spotId).putExtra(SpotDetailActivity.KEY_PAGE, 0);
        SpotDetailActivity activity = Robolectric.buildActivity(SpotDetailActivity.class, intent).setup().get();
        TestHost.settle();
        return activity;
    }

    private static String reportUrl(Fragment report) {
        // Casts the page to CompleteReportFragment and reads, through its Robolectric shadow, the
        // URL its WebView last loaded.
        return shadowOf(((CompleteReportFragment) report).getWebView()).getLastLoadedUrl();
    }

    private static View favoriteButton(SpotDetailActivity activity) {
        // The favourite button is taken as the first child of the toolbar's right-hand group, so
        // this relies on that child order.
        return ((ViewGroup) activity.findViewById(R.id.toolbar_right)).getChildAt(0);
    }

    @Test
    public void openedByIdShowsTheSpotAndItsReport() throws Exception {
        SpotDetailActivity station = open(1003);
        assertTrue(ShellScreen.texts(station.getWindow().getDecorView()).contains("Cinder Cove"));
        // The trailing "&" makes sure the value ends there, so 1003 cannot also match an id such
        // as 10030.
        assertTrue(reportUrl(station.getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder))
                .contains("?spot_id=1003&"));

        // A forecast point (type 101) is reported by its position.
        SpotDetailActivity point = open(1005);
        assertTrue(reportUrl(point.getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder))
                .contains("?lat=37.810000&lon=-122.470000&"));

        // Opened again without a page, the spot is asked for again: a by-list answer updates
        // stored spots but adds none, so the screen waits for it.
        Intent again = new Intent(app, SpotDetailActivity.class).putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, 1003);
        SpotDetailActivity reopened = Robolectric.buildActivity(SpotDetailActivity.class, again).setup().get();
        TestHost.settle();
        assertTrue(ShellScreen.texts(reopened.getWindow().getDecorView()).contains("Cinder Cove"));

        // An id with no known spot makes the screen finish itself.
        assertTrue(open(987654).isFinishing());
    }

    @Test
    public void favouriteButtonAsksGuestsToSignInAndTogglesTheMembersFavourite() throws Exception {
        SpotDetailActivity guest = open(1004);
        // For a guest the click opens a dialog instead of changing a favourite.
        favoriteButton(guest).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.membership_sign_in_button).performClick();
        Intent settings = shadowOf(guest).getNextStartedActivity();
        // The dialog's sign-in button opens the shell on its settings screen, named by the
        // change_fragment_key extra.
        assertEquals("SettingsFragment", settings.getStringExtra("change_fragment_key"));

        // After sign-up a fresh screen is opened for the same spot, because the first one was
        // built for a guest.
        ListsTestSupport.signUp(app);
        SpotDetailActivity member = open(1004);
        View alertFab = member.findViewById(R.id.alertFab);
        // The alert button stays hidden while the spot is not a favourite.
        assertFalse(alertFab.isShown());
        favoriteButton(member).performClick();
        TestHost.settle();
        // The favourite is checked in the server's list, so the click must have reached the
        // server; only then does the alert button show.
        assertTrue(ListsTestSupport.serverFavorites(app).contains(1004));
        assertTrue(alertFab.isShown());

        // A second click removes the favourite again and hides the alert button.
        favoriteButton(member).performClick();
        TestHost.settle();
        assertFalse(ListsTestSupport.serverFavorites(app).contains(1004));
        assertFalse(alertFab.isShown());
    }

    @Test
    public void tabsOfASpotOpenedFromTheWindListShowItsGraphTableAndTides() throws Exception {
        StartActivity start = ShellScreen.secondStart();
        SpotDetailActivity station = openFromWindList(start, "Gullwing Point");
        // A station has four tabs: index 0 is the report, 1 and 2 draw images, and 3 lists tides.
        assertEquals("[Complete Report, Graph, Forecast, Nearby Tides]", ShellScreen.texts(station.tabs).toString());
        assertTrue(reportUrl(shownPage(station)).contains("?spot_id=1001&"));
        // Tabs 1 and 2, Graph and Forecast, must each show a drawable with the empty-state view
        // hidden.
        for (int tab = 1; tab <= 2; tab++) {
            View page = select(station, tab);
            assertNotNull("tab " + tab, ((ImageView) page.findViewById(R.id.graph_image)).getDrawable());
            assertFalse("tab " + tab, page.findViewById(R.id.graph_empty).isShown());
        }
        ListView tides = select(station, 3).findViewById(R.id.tide_list);
        assertEquals("Sandreed Tide Gauge", ShellScreen.texts(tides).get(0));
        // Tapping the first tide row starts the tide detail screen; its intent is then built into
        // a real activity to read the name.
        shadowOf(tides).performItemClick(0);
        Intent detail = shadowOf(station).getNextStartedActivity();
        TideDetailActivity gauge = Robolectric.buildActivity(TideDetailActivity.class, detail).setup().get();
        assertEquals("Sandreed Tide Gauge", ((TextView) gauge.findViewById(R.id.tide_station_name)).getText().toString());

        // A forecast point (type 101) has no station graph; its forecast is drawn for its position.
        SpotDetailActivity point = openFromWindList(start, "Larkspur Jetty");
        // With no Graph tab for a type-101 point, Forecast moves to index 1.
        assertEquals("[Complete Report, Forecast, Nearby Tides]", ShellScreen.texts(point.tabs).toString());
        assertNotNull(((ImageView) select(point, 1).findViewById(R.id.graph_image)).getDrawable());
    }

    private static SpotDetailActivity openFromWindList(StartActivity start, String spot) throws Exception {
        // row finds the wind-list row showing the spot name; the click's started intent is read
        // back from the start activity's shadow.
        row(ShellScreen.screen(start).requireView().findViewById(R.id.wind_list_recycler), spot).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        SpotDetailActivity activity = Robolectric.buildActivity(SpotDetailActivity.class, intent).setup().get();
        TestHost.settle();
        return activity;
    }

    private static Fragment shownPage(SpotDetailActivity activity) {
        // Every tab's page sits in the same holder, so this returns whichever page the selected
        // tab shows.
        return activity.getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);
    }

    private static View select(SpotDetailActivity activity, int tab) throws Exception {
        // The tab's own view is clicked, as a user would do, and settling lets the page swap
        // finish before its view is read.
        activity.tabs.getTabAt(tab).view.performClick();
        TestHost.settle();
        return shownPage(activity).requireView();
    }
}
