/*
 * Checks the side menu header's account actions in StartActivity at a fixed phone-sized screen,
 * and the RequestManager session rules they rely on. Tests sign in with a wrong and then a right
 * password, sign out through a confirmation dialog, show an ambassador row, label a temporary
 * purchase account, and replace a token the server no longer knows. The signIn helper presses the
 * header's Sign In text, fills the login dialog and settles. The token helper reads the stored
 * token from RequestManager.WFPREFS. ShellScreen.serverStatus asks the server about a token, and
 * the tests expect 0 for a live session and 2 for one that has ended.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

/** Signing in and out from the side menu's header, and the session rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SlidingMenuFragmentTest {

    @Test
    public void signInFromTheMenuShowsTheMemberAndSignOutEndsTheSession() throws Exception {
        StartActivity start = ShellScreen.secondStart();
        Application app = start.getApplication();
        View menu = ShellScreen.openMenu(start);

        // The wrong password comes first, so the header's unchanged Sign In row proves that a
        // failed attempt changes nothing.
        signIn(menu, "demo@example.com", "wrong-pass");
        assertEquals(app.getString(R.string.UnsuccessfullySignedIn), ShadowToast.getTextOfLatestToast());
        assertTrue(ShellScreen.texts(menu).contains(app.getString(R.string.SignIn)));

        signIn(menu, "demo@example.com", "demo-pass-1");
        List<String> header = ShellScreen.texts(menu);
        assertTrue(header.toString(), header.containsAll(List.of("demo@example.com", "Free",
                app.getString(R.string.UpgradePlusPro), app.getString(R.string.SignOut))));
        assertFalse(header.contains(app.getString(R.string.SignIn)));
        // Read only after the successful sign-in, so this is the member's token and not the
        // earlier guest token.
        String token = token(app);
        assertEquals("the session is the server's", 0, ShellScreen.serverStatus("session/checkToken", token));

        ShellScreen.click(menu, app.getString(R.string.SignOut));
        // Idles the main looper so the confirmation dialog exists before it is read as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertEquals(app.getString(R.string.SuccessfullySignedOut), ShadowToast.getTextOfLatestToast());
        // The signed-in flag is kept as the string "false", not as a boolean.
        assertEquals("false", PreferenceManager.getDefaultSharedPreferences(app).getString("signed_in", null));
        assertEquals("the server ended the session", 2, ShellScreen.serverStatus("session/checkToken", token));
        assertFalse(RequestManager.getInstance(app).isSignedIn());
        // The menu is opened again so the header is built fresh after sign-out.
        header = ShellScreen.texts(ShellScreen.openMenu(start));
        assertTrue(header.toString(), header.contains(app.getString(R.string.SignIn)));
        assertFalse(header.contains(app.getString(R.string.SignOut)));
    }

    @Test
    public void theServersAmbassadorGetsTheAmbassadorRow() throws Exception {
        View menu = ShellScreen.openMenu(ShellScreen.secondStart());
        signIn(menu, "crew@example.com", "crew-pass-2");
        // The expected row is the AppName string followed by " Ambassador", so it follows the
        // app-name resource.
        String row = menu.getContext().getString(R.string.AppName) + " Ambassador";
        assertTrue(ShellScreen.texts(menu).toString(), ShellScreen.texts(menu).contains(row));
    }

    @Test
    public void aTemporaryPurchaseAccountShowsAsNotSet() throws Exception {
        Application app = ShellScreen.secondStart().getApplication();
        // as a purchase does it: a temporary account made from the guest session
        String id = UUID.randomUUID().toString();
        // The same random id is used in the address and in the call, mirroring what a purchase
        // does, on the appmail domain with the fixed temporary password.
        RequestManager.getInstance(app).createFreeAccount(id + "@android.appmail.example", "TEMP_ACCOUNT_PASSWORD", false, id,
                new android.os.Handler(Looper.getMainLooper()));
        TestHost.settle();

        // A new StartActivity builds the menu from the stored account, not from the activity that
        // created it.
        StartActivity next = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        List<String> header = ShellScreen.texts(ShellScreen.openMenu(next));
        assertTrue(header.toString(), header.contains("Not Set"));
        // The temporary address itself must never appear in the header.
        assertFalse(header.toString(), header.toString().contains("appmail"));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsIsReplacedByAGuestSession() throws Exception {
        Application app = TestHost.bootDevice();
        TestHost.settle(); // an earlier test's token check, answered late, would replace the session
        RequestManager manager = RequestManager.getInstance(app);
        // The callbacks do nothing; the test reads the results from RequestManager and the stored
        // token instead.
        IAuthentificationListener none = new IAuthentificationListener() {
            public void loadPreferencesData() {
            }

            public void loginSuccess() {
            }

            public void loginFailed() {
            }

            public void logoutSuccess() {
            }
        };
        // a live member session survives the check
        manager.authUser("demo@example.com", "demo-pass-1", none);
        TestHost.settle();
        String live = token(app);
        // A token the server still knows is kept as it is.
        manager.checkToken(none);
        TestHost.settle();
        assertTrue(manager.isSignedIn());
        assertEquals(live, token(app));

        // a member session the server has forgotten (status 2) becomes a fresh guest session
        User stale = manager.getUser();
        // A random token the server has never issued. saveUser stores it so that checkToken sends
        // it.
        stale.setToken("expired-" + UUID.randomUUID());
        manager.saveUser(stale);
        manager.checkToken(none);
        TestHost.settle();
        String renewed = token(app);
        // The unknown token is replaced by a new one that the server reports as live (0) and that
        // belongs to the "Guest" user, not the member.
        assertNotEquals(stale.getToken(), renewed);
        assertEquals(0, ShellScreen.serverStatus("session/checkToken", renewed));
        assertFalse(manager.isSignedIn());
        assertEquals("Guest", manager.getUser().getUsername());
    }

    private static void signIn(View menu, String email, String password) throws Exception {
        ShellScreen.click(menu, menu.getContext().getString(R.string.SignIn));
        // Relies on the login dialog being the most recent dialog opened.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.AuthDialogUsername)).setText(email);
        ((EditText) login.findViewById(R.id.AuthDialogPassword)).setText(password);
        login.findViewById(R.id.AuthDialogPositiveButton).performClick();
        TestHost.settle();
    }

    private static String token(Application app) {
        // Returns an empty string when no token has been stored.
        return app.getSharedPreferences(RequestManager.WFPREFS, Context.MODE_PRIVATE).getString("token", "");
    }
}
