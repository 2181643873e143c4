/*
 * Walks the onboarding tour by clicking Next and Back on whichever fragment sits in the tour's
 * content frame, and checks the page type after each step. The same walk runs twice in one test on
 * one booted device. The first run is a first-run tour, which must start the main activity marked
 * as coming from onboarding and store menu item 13. The second is opened from Settings and must
 * start nothing.
 */
package com.calvarix.android.activity;

import static com.calvarix.android.AccountTestSupport.className;
import static com.calvarix.android.AccountTestSupport.nextStarted;
import static com.calvarix.android.AccountTestSupport.pass;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.fragment.FeatureTourCompleteReportFragment;
import com.calvarix.android.fragment.FeatureTourFavoritesFragment;
import com.calvarix.android.fragment.FeatureTourNotificationFragment;
import com.calvarix.android.fragment.FeatureTourNotificationsTourFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The onboarding tour: Next walks the pages (permissions already granted), Back returns, and the
 * end opens the app on the map when started on first run but only closes when opened from
 * Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureTourActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FeatureTourActivity tour;

    private Fragment page() {
        return tour.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /**
     * Clicks inside the current page's view, so that page must be showing; pass(500) follows each
     * click before the next check.
     */
    private void press(int id) throws InterruptedException {
        page().getView().findViewById(id).performClick();
        pass(500);
    }

    private void walkToTheEnd(boolean fromSettings) throws Exception {
        tour = Robolectric.buildActivity(FeatureTourActivity.class,
                new Intent(app, FeatureTourActivity.class).putExtra("fromSettings", fromSettings)).setup().get();
        press(R.id.next_button);   // intro
        assertTrue(page() instanceof FeatureTourLocationFragment);
        press(R.id.next_button);
        assertTrue(page() instanceof FeatureTourNotificationFragment);
        press(R.id.next_button);
        assertTrue(page() instanceof FeatureTourCompleteReportFragment);
        press(R.id.next_button);
        assertTrue(page() instanceof FeatureTourFavoritesFragment);
        // Back from the favorites page returns to the complete-report page, and the two Next
        // presses then pass favorites again on the way to the notifications tour.
        press(R.id.back_button);
        assertTrue(page() instanceof FeatureTourCompleteReportFragment);
        press(R.id.next_button);
        press(R.id.next_button);
        assertTrue(page() instanceof FeatureTourNotificationsTourFragment);
        // Clearing the recorded starts here means nextStarted in the test sees only what the final
        // Next started.
        AccountTestSupport.forgetStarted();
        press(R.id.next_button);   // done
        assertTrue(tour.isFinishing());
    }

    @Test
    public void firstRunTourEndsOnTheMapButFromSettingsItOnlyCloses() throws Exception {
        TestHost.bootDevice();
        walkToTheEnd(false);
        Intent start = nextStarted();
        assertEquals(StartActivity.class.getName(), className(start));
        assertTrue(start.getBooleanExtra("from_onboarding", false));
        // 13 is the same menu item ShellScreen.secondStart stores for a start after the tour.
        assertEquals(13, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentSelectedMenuItem", -1));

        walkToTheEnd(true);
        // Null: the tour opened from Settings finishes without starting another activity.
        assertNull(nextStarted());
    }
}
