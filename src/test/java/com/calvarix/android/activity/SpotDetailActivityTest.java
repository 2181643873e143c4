package com.calvarix.android.activity;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calvarix.android.ListsTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.SpotDetailPagerAdapter;
import com.calvarix.android.TestHost;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.CompleteReportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpotDetailActivityTest {
    private Application app;

    @Before
    public void boot() throws Exception {
        app = TestHost.bootDevice();
    }

    /** Opened as the favourites list does: by spot id alone. */
    private SpotDetailActivity open(int spotId) throws Exception {
        Intent intent = new Intent(app, SpotDetailActivity.class)
                .putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, spotId).putExtra(SpotDetailActivity.KEY_PAGE, 0);
        SpotDetailActivity activity = Robolectric.buildActivity(SpotDetailActivity.class, intent).setup().get();
        TestHost.settle();
        return activity;
    }

    private static String reportUrl(Fragment report) {
        return shadowOf(((CompleteReportFragment) report).getWebView()).getLastLoadedUrl();
    }

    private static View favoriteButton(SpotDetailActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.toolbar_right)).getChildAt(0);
    }

    @Test
    public void openedByIdShowsTheSpotAndItsReport() throws Exception {
        SpotDetailActivity station = open(1003);
        assertTrue(ShellScreen.texts(station.getWindow().getDecorView()).contains("Cinder Cove"));
        assertTrue(reportUrl(station.getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder))
                .contains("?spot_id=1003&"));

        // A forecast point (type 101) is reported by its position.
        SpotDetailActivity point = open(1005);
        assertTrue(reportUrl(point.getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder))
                .contains("?lat=37.810000&lon=-122.470000&"));

        // The spot loaded before is read back from the local spot store without waiting.
        Intent again = new Intent(app, SpotDetailActivity.class).putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, 1003);
        SpotDetailActivity stored = Robolectric.buildActivity(SpotDetailActivity.class, again).setup().get();
        assertTrue(ShellScreen.texts(stored.getWindow().getDecorView()).contains("Cinder Cove"));

        assertTrue(open(987654).isFinishing());
    }

    @Test
    public void favouriteButtonAsksGuestsToSignInAndTogglesTheMembersFavourite() throws Exception {
        SpotDetailActivity guest = open(1004);
        favoriteButton(guest).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.membership_sign_in_button).performClick();
        Intent settings = shadowOf(guest).getNextStartedActivity();
        assertEquals("SettingsFragment", settings.getStringExtra("change_fragment_key"));

        ListsTestSupport.signUp(app);
        SpotDetailActivity member = open(1004);
        View alertFab = member.findViewById(R.id.alertFab);
        assertFalse(alertFab.isShown());
        favoriteButton(member).performClick();
        TestHost.settle();
        assertTrue(ListsTestSupport.serverFavorites(app).contains(1004));
        assertTrue(alertFab.isShown());

        favoriteButton(member).performClick();
        TestHost.settle();
        assertFalse(ListsTestSupport.serverFavorites(app).contains(1004));
        assertFalse(alertFab.isShown());
    }

    @Test
    public void pagerShowsReportGraphForecastAndTidesOfAStation() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        pager.setId(View.generateViewId());
        host.setContentView(pager);
        Spot station = new Spot(36.952, -122.026);
        station.setSpotId(1001);
        station.setType(1);
        SpotDetailPagerAdapter adapter = new SpotDetailPagerAdapter(host.getSupportFragmentManager(), station);
        pager.setAdapter(adapter);
        TestHost.settle();
        assertEquals("Complete Report|Graph|Forecast|Nearby Tides", titles(adapter));

        assertTrue(reportUrl(adapter.getItem(0)).contains("?spot_id=1001&"));
        for (int page = 1; page <= 2; page++) {
            pager.setCurrentItem(page);
            TestHost.settle();
            View view = adapter.getItem(page).getView();
            assertNotNull("page " + page, ((ImageView) view.findViewById(R.id.graph_image)).getDrawable());
            assertFalse("page " + page, view.findViewById(R.id.graph_empty).isShown());
        }
        pager.setCurrentItem(3);
        TestHost.settle();
        ListView tides = adapter.getItem(3).getView().findViewById(R.id.tide_list);
        assertTrue(ShellScreen.texts(tides).toString(), ShellScreen.texts(tides).contains("Sandreed Tide Gauge"));

        // A forecast point has no station graph.
        station.setType(101);
        assertEquals("Complete Report|Forecast|Nearby Tides",
                titles(new SpotDetailPagerAdapter(host.getSupportFragmentManager(), station)));
    }

    private static String titles(SpotDetailPagerAdapter adapter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) out.append(i > 0 ? "|" : "").append(adapter.getPageTitle(i));
        return out.toString();
    }
}
