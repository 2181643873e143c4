package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.UrlBuilder;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The "Settings & Help" screen as StartActivity opens it (change_fragment_key "SettingsFragment"):
 * rows show readable labels of stored preferences, dialogs and sub-screens store new values, and
 * the account block signs in and resets passwords against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private Application app;
    private StartActivity host;
    private SettingsFragment settings;

    /** Lets delayed main-thread work run, then waits for the requests it started. */
    static void pass(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestHost.settle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void open() throws Exception {
        app = TestHost.bootDevice();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        host = controller.get();
        TestHost.settle();
        controller.newIntent(new Intent(app, StartActivity.class).putExtra(StartActivity.CHANGE_FRAGMENT, "SettingsFragment"));
        pass(2000);
        settings = top(SettingsFragment.class);
        assertNotNull("settings shown", settings);
    }

    private <T extends Fragment> T top(Class<T> type) {
        T found = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) found = type.cast(f);
        }
        return found;
    }

    private String text(int id) {
        return ((TextView) settings.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        settings.getView().findViewById(id).performClick();
        TestHost.settle();
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void rowsShowLabelsOfStoredValuesAndUnitDialogStoresTheCode() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("distance_unit", "KM")      // matched without case
                .putString("auto_refresh", "7")        // stale value: first label
                .commit();
        open();
        assertEquals("Kilometers", text(R.id.valueDistance));
        assertEquals("Every 5 minutes", text(R.id.valueAutoRefresh));
        assertEquals(app.getString(R.string.settings_speed_mph), text(R.id.valueSpeed));

        click(R.id.btnSpeed);
        Dialog dialog = ShadowDialog.getLatestDialog();
        withText(dialog.getWindow().getDecorView(), app.getString(R.string.settings_speed_knots)).performClick();
        TestHost.settle();

        assertEquals("kts", prefs().getString("wind_speed_unit", null));
        assertEquals(app.getString(R.string.settings_speed_knots), text(R.id.valueSpeed));
        assertTrue(UrlBuilder.getCommonUrlParams(app).contains("&units_wind=kts&"));
    }

    @Test
    public void mapTypeScreenStoresThePickAndTheSettingsRowFollows() throws Exception {
        open();
        assertEquals("Satellite", text(R.id.valueMapType));

        click(R.id.btnMapType);
        MapTypeFragment mapType = top(MapTypeFragment.class);
        assertNotNull(mapType);
        ListView list = mapType.getView().findViewById(R.id.listSettings);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        withText(list, "Terrain").performClick();
        TestHost.settle();

        assertEquals("Terrain", prefs().getString("map_type", null));
        assertTrue("picking closes the sub-screen", top(MapTypeFragment.class) == null);
        assertEquals("Terrain", text(R.id.valueMapType));
    }

    @Test
    public void signInWithWrongThenRightPasswordSwitchesTheAccountBlock() throws Exception {
        open();
        assertEquals(View.GONE, settings.getView().findViewById(R.id.logoutBlock).getVisibility());
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.btnSignIn).getVisibility());

        for (String password : new String[]{"wrong-pass", "demo-pass-1"}) {
            click(R.id.btnSignIn);
            Dialog login = ShadowDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.AuthDialogUsername)).setText("demo@example.com");
            ((EditText) login.findViewById(R.id.AuthDialogPassword)).setText(password);
            login.findViewById(R.id.AuthDialogPositiveButton).performClick();
            pass(3000);
            if (password.startsWith("wrong")) {
                assertEquals(View.GONE, settings.getView().findViewById(R.id.logoutBlock).getVisibility());
            }
        }
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.logoutBlock).getVisibility());
        assertEquals(View.GONE, settings.getView().findViewById(R.id.btnSignIn).getVisibility());
        assertEquals("demo@example.com", text(R.id.valueUserInfo));
        assertEquals("Free", text(R.id.memberLevelBadge));
    }

    @Test
    public void resetPasswordSendsALinkOnlyForAKnownName() throws Exception {
        open();
        String[][] cases = {
                {"", "Invalid user name, please try again."},
                {"nobody-here@example.com", app.getString(R.string.password_reset_failed)},
                {"demo@example.com", app.getString(R.string.send_link_reset)}};
        for (String[] c : cases) {
            click(R.id.btnResetPassword);
            Dialog reset = ShadowDialog.getLatestDialog();
            ((EditText) reset.findViewById(R.id.user_name)).setText(c[0]);
            reset.findViewById(R.id.ResetDialogPositiveButton).performClick();
            pass(1000);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void hideAdsAsksAFreeUserToUpgrade() throws Exception {
        open();
        click(R.id.btnShowAds);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(withText(dialog.getWindow().getDecorView(), app.getString(R.string.MembershipRequired)));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent next;
        String started = null;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            started = next.getComponent().getClassName();
        }
        assertEquals(SignUpActivityIAP.class.getName(), started);
        assertEquals("0", prefs().getString("hide_ads", "0"));
    }
}
