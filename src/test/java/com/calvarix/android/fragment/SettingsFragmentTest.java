/*
 * Drives the settings screen inside StartActivity and checks it against the default
 * SharedPreferences and the server's answers. Each test calls open() first: it starts the app,
 * sends the running StartActivity a new intent naming the settings fragment, lets time pass, and
 * keeps the shown SettingsFragment in the settings field. The text, visibility and click helpers
 * look up views inside that fragment's view, so they fail if open() has not run. Clicks are
 * followed by TestHost.settle(), so dialogs, toasts and preference writes have finished before the
 * assertions read RequestManager, toasts or the server's session status.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.AccountTestSupport.className;
import static com.calvarix.android.AccountTestSupport.nextStarted;
import static com.calvarix.android.AccountTestSupport.pass;
import static com.calvarix.android.AccountTestSupport.shown;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;
import com.calvarix.android.UrlBuilder;
import com.calvarix.android.activity.FreeSignUpActivity;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.request.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * The "Settings & Help" screen as StartActivity opens it (change_fragment_key "SettingsFragment"):
 * rows show readable labels of stored preferences, dialogs and sub-screens store new values, and
 * the account block signs in, resets passwords and deletes accounts against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The application whose default preferences the settings rows read and the dialogs write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields stay null until open() sets them.
     */
    private StartActivity host;
    private SettingsFragment settings;

    /**
     * Returns the same default store each time, so values written before open() are the ones the
     * rows load.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void open() throws Exception {
        ActivityController<StartActivity> controller = AccountTestSupport.startApp();
        host = controller.get();
        // newIntent hands the intent to the activity that is already running instead of starting a
        // second one, so the fragment switch happens inside the existing host.
        controller.newIntent(new Intent(app, StartActivity.class).putExtra(StartActivity.CHANGE_FRAGMENT, "SettingsFragment"));
        pass(2000);   // token check at 0.2 s, rows loaded at 1.7 s
        // shown returns null when no SettingsFragment is on screen, and the assertion turns that
        // into a clear failure.
        settings = shown(host, SettingsFragment.class);
        assertNotNull("settings shown", settings);
    }

    /**
     * Casts to TextView, so passing the id of a non-text view throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) settings.getView().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return settings.getView().findViewById(id).getVisibility();
    }

    /**
     * Settling after the click lets posted work, such as a dialog opening or a request answering,
     * finish before the caller looks.
     */
    private void click(int id) throws InterruptedException {
        settings.getView().findViewById(id).performClick();
        TestHost.settle();
    }

    @Test
    public void rowsShowLabelsOfStoredValuesAndUnitDialogStoresTheCode() throws Exception {
        // Written before open(), because the rows read their labels when the screen loads.
        prefs().edit()
                .putString("distance_unit", "KM")      // matched without case
                .putString("auto_refresh", "7")        // no such choice: the first label
                .commit();
        open();
        // The stored "KM" still shows as "Kilometers", because the match ignores case.
        assertEquals("Kilometers", text(R.id.valueDistance));
        // "7" matches no choice, so the row falls back to the first label in the list.
        assertEquals("Every 5 minutes", text(R.id.valueAutoRefresh));
        // Nothing is stored for wind speed, so the row shows the mph label.
        assertEquals(app.getString(R.string.settings_speed_mph), text(R.id.valueSpeed));

        click(R.id.btnSpeed);
        // The speed choices appear in the latest dialog's window, and the test picks one by its
        // visible text.
        ShellScreen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Knots");
        TestHost.settle();

        // The stored value is the short code "kts", not the label "Knots" that was tapped.
        assertEquals("kts", prefs().getString("wind_speed_unit", null));
        assertEquals("Knots", text(R.id.valueSpeed));
        // The ampersands on both sides make sure the whole parameter is "kts" and not just a
        // prefix of a longer value.
        assertTrue("requests carry the unit", UrlBuilder.getCommonUrlParams(app).contains("&units_wind=kts&"));
    }

    @Test
    public void mapTypeScreenStoresThePickAndTheSettingsRowFollows() throws Exception {
        open();
        // Nothing is stored for map_type, so "Satellite" is the default label.
        assertEquals("Satellite", text(R.id.valueMapType));

        click(R.id.btnMapType);
        MapTypeFragment mapType = shown(host, MapTypeFragment.class);
        ShellScreen.click(mapType.getView(), "Terrain");
        TestHost.settle();

        // On this screen the stored value is the label itself, "Terrain".
        assertEquals("Terrain", prefs().getString("map_type", null));
        assertNull("picking closes the sub-screen", shown(host, MapTypeFragment.class));
        assertEquals("Terrain", text(R.id.valueMapType));
    }

    @Test
    public void signInWithWrongThenRightPasswordSwitchesTheAccountBlock() throws Exception {
        open();
        // At the start the user is signed out: the logout block is gone and the sign-in button
        // shows.
        assertEquals(View.GONE, visibility(R.id.logoutBlock));
        assertEquals(View.VISIBLE, visibility(R.id.btnSignIn));

        // The same dialog is used twice: the wrong password first, so the test can check that a
        // failed attempt leaves the block hidden.
        for (String password : new String[]{"wrong-pass", "demo-pass-1"}) {
            click(R.id.btnSignIn);
            Dialog login = ShadowDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.AuthDialogUsername)).setText("demo@example.com");
            ((EditText) login.findViewById(R.id.AuthDialogPassword)).setText(password);
            login.findViewById(R.id.AuthDialogPositiveButton).performClick();
            // Three seconds of time give the sign-in request room to be answered.
            pass(3000);
            // The password is the assertion message, so a failure shows which attempt broke.
            assertEquals(password, password.startsWith("wrong") ? View.GONE : View.VISIBLE, visibility(R.id.logoutBlock));
        }
        assertEquals(View.GONE, visibility(R.id.btnSignIn));
        assertEquals("demo@example.com", text(R.id.valueUserInfo));
        assertEquals("Free", text(R.id.memberLevelBadge));

        // The account screen: no temporary e-mail to update for this account.
        click(R.id.btnDeleteAccount);
        // The delete-account row opens the ManageAccountFragment sub-screen, not a dialog.
        View manage = shown(host, ManageAccountFragment.class).getView();
        assertNotNull(ShellScreen.find(manage, "Delete Account"));
        assertNull(ShellScreen.find(manage, "Update Email"));
    }

    @Test
    public void aFreeMemberDeletesTheAccountFromManageAccountAndIsSignedOut() throws Exception {
        // Starts from a fresh device, so the new account below is the only one signed in.
        TestHost.bootDevice();
        FreeSignUpActivity signUp = Robolectric.buildActivity(FreeSignUpActivity.class).setup().get();
        // A random address keeps each run from clashing with an account made by an earlier run.
        String email = "gone-" + UUID.randomUUID() + "@example.com";
        ((TextView) signUp.findViewById(R.id.SignUpEmail)).setText(email);
        ((TextView) signUp.findViewById(R.id.SignUpPassword)).setText("secret-77");
        signUp.findViewById(R.id.SignUpButton).performClick();
        TestHost.settle();
        // The token is kept before deletion, so the test can later ask the server about that
        // session.
        String token = RequestManager.getInstance(app).getUser().getToken();
        open();
        assertEquals(email, text(R.id.valueUserInfo));

        // the same row each time: an empty password, a wrong one, the right one
        String[][] cases = {{"", "Invalid password, please enter your password."},
                {"wrong-pass", app.getString(R.string.ContactSupportMessage)}, {"secret-77", null}};
        // Each pass opens the account screen and the delete dialog again, because a failed attempt
        // leaves the user on the settings screen.
        for (String[] c : cases) {
            click(R.id.btnDeleteAccount);
            ShellScreen.click(shown(host, ManageAccountFragment.class).getView(), app.getString(R.string.DeleteAccount));
            TestHost.settle();
            Dialog delete = ShadowDialog.getLatestDialog();
            ((EditText) delete.findViewById(R.id.delete_password)).setText(c[0]);
            delete.findViewById(R.id.DeleteDialogPositiveButton).performClick();
            pass(1000);
            // An empty password fails with a toast and never reaches the server check.
            if (c[0].isEmpty()) assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // A wrong password shows the contact-support message in a dialog, not a toast.
            if (c[0].startsWith("wrong")) assertNotNull(ShellScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), c[1]));
            // The user stays signed in while a failure message is expected, and is signed out only
            // after the right password.
            assertEquals(c[0], c[1] != null, RequestManager.getInstance(app).isSignedIn());
        }
        // Status 2 is the same answer the side-menu test reads as "the server ended the session".
        assertEquals("the session went with the member", 2, ShellScreen.serverStatus("session/checkToken", token));
        assertEquals(View.GONE, visibility(R.id.logoutBlock));
        assertEquals(View.VISIBLE, visibility(R.id.btnSignIn));
        // Signing in again with the deleted account's password has to fail. The null listener
        // means no callbacks, so only the toast is checked.
        RequestManager.getInstance(app).authUser(email, "secret-77", null);
        TestHost.settle();
        assertEquals("the member is gone", app.getString(R.string.UnsuccessfullySignedIn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordSendsALinkOnlyForAKnownName() throws Exception {
        open();
        // Each case opens the reset dialog again and checks the latest toast: the empty name fails
        // validation, the unknown name fails, and the known name gets a link.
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
            // The name is the assertion message, so a failure shows which case broke.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void hideAdsAsksAFreeUserToUpgrade() throws Exception {
        open();
        // Clears the intents recorded so far, so nextStarted returns only the one started from the
        // upgrade dialog.
        AccountTestSupport.forgetStarted();
        click(R.id.btnShowAds);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ShellScreen.find(dialog.getWindow().getDecorView(), app.getString(R.string.MembershipRequired)));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();

        assertEquals(SignUpActivityIAP.class.getName(), className(nextStarted()));
        // Being asked to upgrade does not change the stored hide_ads value from "0".
        assertEquals("0", prefs().getString("hide_ads", "0"));
    }
}
