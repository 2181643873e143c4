/*
 * Exercises the app shell, StartActivity, on a tall phone screen: the first run in a process, the
 * bottom tabs and the side menu. The first-run test replays by hand the order in which the system
 * would run the screens. It moves each covered activity through pause and stop and restarts it
 * once it is uncovered, reading started intents from the application's shadow. The other two tests
 * begin from ShellScreen.secondStart. After each click and main-looper idle, they check which
 * fragment ShellScreen.screen reports, the bottom bar's selection and visibility, and, through
 * screens(), that no fragment type was added twice.
 */
package com.calvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.InitialSetupDialog;
import com.calvarix.android.ListsTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;
import com.calvarix.android.fragment.AlertsHistoryFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.StormSelectorFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The app shell: first run, the bottom tabs and the side menu (on a tall phone screen, so the menu shows all its rows). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartActivityTest {

    @Test
    public void firstRunAsksForSetupAndTourOnceThenShowsTheWindList() throws Exception {
        Application app = TestHost.bootDevice();
        // initialDialogIsShown is static and so survives from one test to the next in the same
        // JVM; it is reset by reflection so the setup and tour are asked for again.
        Field shown = StartActivity.class.getDeclaredField("initialDialogIsShown");
        shown.setAccessible(true);
        shown.set(null, false); // a new process
        ActivityController<StartActivity> first = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = first.get();
        TestHost.settle();

        Intent tourIntent = shadowOf(app).getNextStartedActivity(); // the latest first
        Intent setupIntent = shadowOf(app).getNextStartedActivity();
        // The setup was started first and the tour second, so the tour lies over the setup.
        assertEquals(InitialSetupDialog.class.getName(), setupIntent.getComponent().getClassName());
        assertEquals(FeatureTourActivity.class.getName(), tourIntent.getComponent().getClassName());
        // While the tour is pending, no fragment is placed in the shell, so screen returns null.
        assertNull("the tour comes before any screen", ShellScreen.screen(start));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the start also keeps the remote config and the product catalog
        assertEquals("sc-3", prefs.getString("storm_center_cb_id", null));
        // The tooltips preference holds JSON text; the check looks for key "1" set to the string
        // "true".
        assertTrue(prefs.getString("complete_report_tooltips", ""), prefs.getString("complete_report_tooltips", "").contains("\"1\":\"true\""));
        assertTrue(prefs.getString("membershipsArrayList", "").contains("Plus"));

        // As the system runs it: the setup, then the tour over it, cover the shell; the tour's
        // end opens a second shell over the setup.
        first.pause().stop();
        ActivityController<InitialSetupDialog> setup = Robolectric.buildActivity(InitialSetupDialog.class, setupIntent).setup().pause().stop();
        ActivityController<FeatureTourActivity> tour = Robolectric.buildActivity(FeatureTourActivity.class, tourIntent).setup();
        // Next is clicked, with AccountTestSupport.pass(500) between clicks, until the tour
        // finishes itself, so the loop ends however many pages the tour has.
        while (!tour.get().isFinishing()) {
            tour.get().getSupportFragmentManager().findFragmentById(R.id.root).requireView().findViewById(R.id.next_button).performClick();
            AccountTestSupport.pass(500);
        }
        tour.pause().stop().destroy();
        // The finished tour starts a new StartActivity, and that intent is built into the second
        // shell.
        Intent shell = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), shell.getComponent().getClassName());
        ActivityController<StartActivity> second = Robolectric.buildActivity(StartActivity.class, shell).setup();
        TestHost.settle();
        assertTrue(ShellScreen.screen(second.get()) instanceof WindListFragment);

        // Back leaves it for the setup; the shell behind the setup (a dialog) shows again.
        second.get().onBackPressed();
        // Back finishes the second shell, uncovering first the setup and then the first shell
        // behind it.
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        // The setup comes back to the front; the first shell is only restarted, not resumed,
        // because it stays behind the setup.
        setup.restart().resume();
        first.restart();
        ((Spinner) setup.get().findViewById(R.id.InitialSetupSpeed)).setSelection(1); // knots
        ((Spinner) setup.get().findViewById(R.id.InitialSetupTemperature)).setSelection(0); // Celsius
        ((Spinner) setup.get().findViewById(R.id.InitialSetupDistance)).setSelection(0); // km
        // Done finishes the setup with the chosen units; only after that is the first shell
        // resumed.
        setup.get().findViewById(R.id.InitialSetupDoneButton).performClick();
        assertTrue(setup.get().isFinishing());
        setup.pause().stop().destroy();
        first.resume();
        TestHost.settle();
        assertTrue("the first shell shows the wind list, not a blank screen", ShellScreen.screen(start) instanceof WindListFragment);
        RecyclerView list = start.findViewById(R.id.wind_list_recycler);
        String wind = ((TextView) ListsTestSupport.row(list, "Gullwing Point").findViewById(R.id.spot_wind)).getText().toString();
        // Spinner index 1 picked knots in the setup, so the row's wind text ends in " kts".
        assertTrue("in the setup's knots: " + wind, wind.endsWith(" kts"));

        // later starts in the same process neither ask again nor show the tour
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        // This start launches no activity, so getNextStartedActivity returns null.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShellScreen.screen(again) instanceof WindListFragment);
    }

    @Test
    public void bottomTabsSwitchScreensAndTheLastOneComesBack() throws Exception {
        StartActivity start = ShellScreen.secondStart();
        // secondStart leaves exactly one WindListFragment in the fragment manager.
        assertEquals("one screen", 1, screens(start, WindListFragment.class));
        BottomNavigationView tabs = start.findViewById(R.id.bottom_navigation);

        // Each pair is a bottom tab's menu id and the fragment class it must show; the order
        // visits every tab and ends on the map.
        Object[][] expected = {{R.id.tab_favorites, FavoriteListFragment.class}, {R.id.tab_alerts, AlertsHistoryFragment.class},
                {R.id.tab_search, WindListSearchFragment.class}, {R.id.tab_windlist, WindListFragment.class},
                {R.id.tab_map, UniversalMapFragment.class}};
        for (Object[] tab : expected) {
            tabs.findViewById((Integer) tab[0]).performClick();
            // The tab switch is handled on the main looper, so it is idled before the shown
            // fragment is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tab[1], ShellScreen.screen(start).getClass());
            assertEquals(tab[0], tabs.getSelectedItemId());
            // The bottom bar stays visible on every tab screen, unlike a menu screen such as
            // Settings, which hides it.
            assertEquals(View.VISIBLE, tabs.getVisibility());
        }
        TestHost.settle();

        // A new shell reopens on the last tab chosen, the map, and adds the map fragment only
        // once.
        StartActivity next = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        assertTrue(ShellScreen.screen(next) instanceof UniversalMapFragment);
        assertEquals("one map", 1, screens(next, UniversalMapFragment.class));
    }

    @Test
    public void sideMenuRowsOpenTheirScreens() throws Exception {
        StartActivity start = ShellScreen.secondStart();
        View menu = ShellScreen.openMenu(start);
        // Menu rows are matched by the app's own string resources, so the test follows whatever
        // text the resources hold.
        assertTrue(ShellScreen.texts(menu).contains(start.getString(R.string.SignIn)));
        assertFalse("signed out: no Sign Out row", ShellScreen.texts(menu).contains(start.getString(R.string.SignOut)));

        Class<?> before = ShellScreen.screen(start).getClass();
        ShellScreen.click(menu, start.getString(R.string.Settings));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShellScreen.screen(start) instanceof SettingsFragment);
        // Choosing a row closes the sliding menu.
        assertFalse(start.getSlidingMenu().isMenuShowing());
        assertEquals("no tabs on other screens", View.GONE, start.findViewById(R.id.bottom_navigation).getVisibility());
        start.onBackPressed(); // the back key
        shadowOf(Looper.getMainLooper()).idle();
        // Settings was placed over the earlier screen, so a single back press restores that
        // screen's class.
        assertEquals("back returns to the screen before", before, ShellScreen.screen(start).getClass());

        ShellScreen.click(ShellScreen.openMenu(start), start.getString(R.string.Search));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShellScreen.screen(start) instanceof WindListSearchFragment);

        ShellScreen.click(ShellScreen.openMenu(start), start.getString(R.string.Favorites));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShellScreen.screen(start) instanceof FavoriteListFragment);
        // A menu row for a screen that also has a tab selects that tab as well.
        assertEquals(R.id.tab_favorites, ((BottomNavigationView) start.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals("one Favorites screen, not one per row and tab", 1, screens(start, FavoriteListFragment.class));

        ShellScreen.click(ShellScreen.openMenu(start), start.getString(R.string.StormTrack));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShellScreen.screen(start) instanceof StormSelectorFragment);

        // other screens come back to the shell on a named screen (singleTop: a new intent)
        StartActivity.openSettings(start);
        // openSettings only starts an intent; Robolectric does not deliver it, so the test passes
        // it to the same shell's onNewIntent.
        start.onNewIntent(shadowOf(start).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShellScreen.screen(start) instanceof SettingsFragment);
    }

    /**
     * Counts the fragments of the given type held directly by the support fragment manager,
     * subclasses included because isInstance is used; child fragments are not counted.
     */
    private static int screens(StartActivity start, Class<?> type) {
        int n = 0;
        for (Fragment f : start.getSupportFragmentManager().getFragments()) {
            n += type.isInstance(f) ? 1 : 0;
        }
        return n;
    }
}
