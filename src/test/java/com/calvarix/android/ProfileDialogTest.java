/*
 * Shows the profile picker and the add-to-profile dialog on a bare AppCompatActivity. It does this
 * once for a member with two profiles and once for a guest. Each test boots a new device first.
 * The listener built by profileDialog records each callback in events, so the tests can check both
 * the order and the number of calls.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.request.RequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileDialogTest {
    private Application app;
    private AppCompatActivity host;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void boot() throws Exception {
        app = TestHost.bootDevice();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private ProfileDialog profileDialog() {
        ProfileDialog dialog = new ProfileDialog();
        dialog.setListener(new ProfileDialog.IProfileDialogListener() {
            @Override
            public void onProfileChanged() {
                events.add("changed");
            }

            @Override
            public void onSignIn() {
                events.add("sign in");
            }
        });
        return dialog;
    }

    @Test
    public void pickerSwitchesTheActiveProfileAndTheAddPickerPreselectsIt() throws Exception {
        ListsTestSupport.signUp(app);
        RequestManager.getInstance(app).addProfile("Trips", new Handler(Looper.getMainLooper()));
        TestHost.settle();
        // Kept to show that the pick below changes the active profile.
        int first = RequestManager.getInstance(app).getUser().getActiveProfileId();

        profileDialog().show(host);
        TestHost.settle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = picker.findViewById(R.id.dialog_profile_list);
        assertEquals(Arrays.asList("Favorites", "Trips"), ShellScreen.texts(rows));
        // Clicking the second row makes Trips active, sets the static map profile name, calls
        // onProfileChanged exactly once and closes the picker.
        shadowOf(rows).performItemClick(1);
        assertNotEquals(first, RequestManager.getInstance(app).getUser().getActiveProfileId());
        assertEquals("Trips", UniversalMapFragment.activeProfileName);
        assertEquals(Arrays.asList("changed"), events);
        assertFalse(picker.isShowing());

        new AddSpotToProfileDialog().show(host);
        TestHost.settle();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choose.getListView().getCount());
        // Both profiles are listed, and Trips, now active, is checked at position 1.
        assertEquals(1, choose.getListView().getCheckedItemPosition());
    }

    @Test
    public void guestsAreAskedToSignIn() throws Exception {
        // Without a sign-up the picker offers sign-in; its positive button reaches onSignIn only
        // once the main looper runs.
        profileDialog().show(host);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sign in"), events);

        new AddSpotToProfileDialog().show(host);
        ShadowDialog.getLatestDialog().findViewById(R.id.membership_sign_in_button).performClick();
        // For a guest, the add dialog's sign-in button starts an activity whose extra asks
        // StartActivity to show SettingsFragment.
        assertEquals("SettingsFragment",
                shadowOf(host).getNextStartedActivity().getStringExtra(StartActivity.CHANGE_FRAGMENT));
    }
}
