/*
 * Fills in and submits the free sign-up form several times on one screen, then once more on a new
 * screen. It settles after each submit so the server's answer has been handled before the toast,
 * the sign-in state and the started activity are checked.
 */
package com.calvarix.android.activity;

import static com.calvarix.android.AccountTestSupport.className;
import static com.calvarix.android.AccountTestSupport.nextStarted;
import static org.junit.Assert.*;

import android.app.Application;
import android.widget.TextView;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.request.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * Free account creation: the form's checks, the account made on the server and signed in, and
 * the server's refusal of an e-mail address that is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeSignUpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FreeSignUpActivity screen;

    /**
     * Sets both fields and clicks the button; settle waits for any request the click started.
     */
    private void submit(String email, String password) throws InterruptedException {
        ((TextView) screen.findViewById(R.id.SignUpEmail)).setText(email);
        ((TextView) screen.findViewById(R.id.SignUpPassword)).setText(password);
        screen.findViewById(R.id.SignUpButton).performClick();
        TestHost.settle();
    }

    @Test
    public void formChecksThenAccountCreatedAndSignedInThenTakenAddressRefused() throws Exception {
        AccountTestSupport.startApp();
        screen = Robolectric.buildActivity(FreeSignUpActivity.class).setup().get();
        // A new address on each run, so the first full submit creates an account instead of
        // meeting a taken one.
        String email = "free-" + UUID.randomUUID() + "@example.com";

        submit("", "secret-77");
        assertEquals(app.getString(R.string.PleaseFillAllRequiredFields), ShadowToast.getTextOfLatestToast());
        submit(email, "short");
        assertEquals(app.getString(R.string.PasswordTooShort), ShadowToast.getTextOfLatestToast());
        // Both refusals come from the form's own checks: nobody is signed in and no activity has
        // been started.
        assertFalse(RequestManager.getInstance(app).isSignedIn());
        assertNull("nothing sent", nextStarted());

        submit(email, "secret-77");
        assertEquals(app.getString(R.string.SuccessfullyCreatedAccount), ShadowToast.getTextOfLatestToast());
        assertTrue(RequestManager.getInstance(app).isSignedIn());
        assertEquals(email, RequestManager.getInstance(app).getUser().getEmail());
        assertTrue(screen.isFinishing());
        assertEquals(StartActivity.class.getName(), className(nextStarted()));

        // A new screen with the same address and another password. The server's refusal text must
        // follow the app's failure string after a colon and a newline.
        screen = Robolectric.buildActivity(FreeSignUpActivity.class).setup().get();
        submit(email, "secret-88");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith(app.getString(R.string.FailedToCreateNewAccount) + ":\nThis e-mail address is already registered"));
    }
}
