/*
 * Tests the favourites tab for a member and for a guest. Members edit the list, reorder it and
 * create profiles; guests see locally stored favourites and are sent to sign in when they ask for
 * profiles. Before every test, preferences are set so StartActivity opens straight onto the
 * favourites tab. Favourites are added through RequestManager before the activity is built. Checks
 * read both the rows on screen and, for members, the favourite ids the server holds.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.ListsTestSupport.row;
import static com.calvarix.android.ListsTestSupport.rows;
import static com.calvarix.android.ListsTestSupport.serverFavorites;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.ListsTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.SpotRecyclerViewAdapter;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.support.ItemMoveCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.Collections;

/**
 * Shares one booted application and its default preferences across helpers, with both fields reset
 * by boot() before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListFragmentTest {
    private Application app;
    private SharedPreferences prefs;

    /**
     * Preferences are committed synchronously so they are on disk before any StartActivity reads
     * them. lastSelectedTabId makes the favourites tab the first screen shown, and hide_onboarding
     * keeps onboarding from covering it.
     */
    @Before
    public void boot() throws Exception {
        app = TestHost.bootDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("primary_activity", "Fishing").putBoolean("hide_onboarding", true)
                .putInt("lastSelectedTabId", R.id.tab_favorites).commit();
    }

    /**
     * Adds each spot in argument order and settles after each request. This lets each addition
     * finish before the next starts, so the stored order follows the arguments. The local names
     * "spot N" are what a guest sees; a member's list shows the server's spot names instead.
     */
    private void addFavorites(int... spotIds) throws Exception {
        for (int id : spotIds) {
            Spot spot = new Spot();
            spot.setSpotId(id);
            spot.setName("spot " + id);
            RequestManager.getInstance(app).addSpotToProfile(spot, new Handler(Looper.getMainLooper()));
            TestHost.settle();
        }
    }

    /**
     * Fails at once if the first screen is not the favourites list, which depends on the
     * preferences written in boot().
     */
    private StartActivity openFavorites() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        assertTrue(ShellScreen.screen(activity) instanceof FavoriteListFragment);
        return activity;
    }

    private static View screen(StartActivity activity) {
        return ShellScreen.screen(activity).getView();
    }

    private static RecyclerView list(StartActivity activity) {
        return screen(activity).findViewById(R.id.favorites_recycler);
    }

    /** The ⋮ (or, in edit mode, ✓) button of the toolbar. */
    private static View toolbarButton(StartActivity activity) {
        // First child of the toolbar's right area; the same view serves as the ⋮ menu button and,
        // in edit mode, as the ✓ button.
        return ((ViewGroup) screen(activity).findViewById(R.id.toolbar_right)).getChildAt(0);
    }

    private static View profileTitle(StartActivity activity) {
        // First child of the toolbar's centre area, the profile title whose tap opens profile
        // selection.
        return ((ViewGroup) screen(activity).findViewById(R.id.toolbar_center)).getChildAt(0);
    }

    @Test
    public void memberDeletesAndReordersFavouritesInEditMode() throws Exception {
        ListsTestSupport.signUp(app);
        addFavorites(1001, 1003, 1004);
        // The view state is set to "2" before opening, and the check below expects edit mode to
        // change it to "6".
        prefs.edit().putString("profile_view_state", "2").commit();
        StartActivity activity = openFavorites();
        assertEquals(Arrays.asList("Cinder Cove", "Gullwing Point", "Mallow Flats"), rows(list(activity)));

        toolbarButton(activity).performClick();
        // The ⋮ button shows a popup window whose content is a ListView; item 1 of that list
        // enters edit mode.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        shadowOf(menu).performItemClick(1);
        TestHost.settle();
        assertEquals("6", prefs.getString("profile_view_state", ""));
        assertTrue(row(list(activity), "Gullwing Point").findViewById(R.id.spot_delete).isShown());

        // Deleting from the list also removes the favourite on the server, leaving 1003 and 1004.
        row(list(activity), "Gullwing Point").findViewById(R.id.spot_delete).performClick();
        TestHost.settle();
        assertEquals(Arrays.asList("Cinder Cove", "Mallow Flats"), rows(list(activity)));
        assertEquals(Arrays.asList(1003, 1004), serverFavorites(app));

        // Dragging Mallow Flats above Cinder Cove, as ItemTouchHelper does through the callback.
        RecyclerView rv = list(activity);
        // Calls onMove and then clearView directly, the same order ItemTouchHelper uses for a drag
        // and its drop. After settling, both the rows and the server's order are reversed.
        ItemMoveCallback drag = new ItemMoveCallback((SpotRecyclerViewAdapter) rv.getAdapter());
        RecyclerView.ViewHolder mallow = rv.getChildViewHolder(row(rv, "Mallow Flats"));
        drag.onMove(rv, mallow, rv.getChildViewHolder(row(rv, "Cinder Cove")));
        drag.clearView(rv, mallow);
        TestHost.settle();
        assertEquals(Arrays.asList("Mallow Flats", "Cinder Cove"), rows(rv));
        assertEquals(Arrays.asList(1004, 1003), serverFavorites(app));

        // In edit mode the same toolbar button is the ✓; tapping it leaves edit mode and hides the
        // delete buttons.
        toolbarButton(activity).performClick();
        TestHost.settle();
        assertFalse(row(list(activity), "Mallow Flats").findViewById(R.id.spot_delete).isShown());
        ((FavoriteListFragment) ShellScreen.screen(activity)).refreshAll();
        TestHost.settle();
        assertEquals(Arrays.asList("Mallow Flats", "Cinder Cove"), rows(list(activity)));
    }

    @Test
    public void profileSheetAddsAProfileAndSwitchesTheListToIt() throws Exception {
        ListsTestSupport.signUp(app);
        addFavorites(1001);
        StartActivity activity = openFavorites();
        assertEquals(Collections.singletonList("Gullwing Point"), rows(list(activity)));

        // Tapping the title opens the profile bottom sheet. Its overflow popup's menu item with id
        // 1 opens the add-profile dialog, where the name Weekend is entered and confirmed.
        profileTitle(activity).performClick();
        TestHost.settle();
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("ProfileBottomSheet").getView();
        sheet.findViewById(R.id.sheet_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.add_profile_name)).setText("Weekend");
        add.findViewById(R.id.btn_add_profile).performClick();
        TestHost.settle();

        ((View) ShellScreen.find(sheet, "Weekend").getParent()).performClick();
        TestHost.settle();
        assertTrue(ShellScreen.texts(screen(activity)).contains("Weekend"));
        // The new profile has no favourites: the list is empty, the empty view is shown and the
        // server holds no ids for it.
        assertTrue(rows(list(activity)).isEmpty());
        assertTrue(screen(activity).findViewById(R.id.emptyListView).isShown());
        assertTrue(serverFavorites(app).isEmpty());
    }

    @Test
    public void guestSeesLocalFavouritesAndIsAskedToSignInForProfiles() throws Exception {
        // No sign-up here, so both favourites are stored locally and shown by their local names.
        addFavorites(1001, 3002);
        StartActivity activity = openFavorites();
        assertEquals(Arrays.asList("spot 1001", "spot 3002"), rows(list(activity)));

        // Sorting by name, from the ⋮ menu's expanded Sort entries, keeps the list.
        toolbarButton(activity).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Item 0 expands the Sort entries in place, and item 5 of the expanded list sorts by name.
        // The names are already in order, so the list is unchanged and the state becomes "2".
        shadowOf(menu).performItemClick(0);
        shadowOf(menu).performItemClick(5);
        TestHost.settle();
        assertEquals("2", prefs.getString("profile_view_state", ""));
        assertEquals(Arrays.asList("spot 1001", "spot 3002"), rows(list(activity)));

        row(list(activity), "spot 3002").performClick();
        // Tapping a row starts the spot's screen with its id in the key_spot_bundle_id extra.
        assertEquals(3002, shadowOf(activity).getNextStartedActivity().getIntExtra("key_spot_bundle_id", 0));

        profileTitle(activity).performClick();
        TestHost.settle();
        // For a guest, the title opens a dialog instead of the sheet. Its positive button, after
        // the main looper runs, starts StartActivity asking it to show the settings fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals("SettingsFragment", signIn.getStringExtra(StartActivity.CHANGE_FRAGMENT));
    }
}
