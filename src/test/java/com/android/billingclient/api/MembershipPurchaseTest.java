/*
 * Drives the membership screen against TestStore and checks the outcome twice: in the app's
 * default preferences, and on the local test server, which it asks directly with a sign-in
 * request. openStore must run first in each test. It starts the app, fills the static catalog and
 * builds the screen, whose product query TestStore answers from that catalog. The first test
 * follows a purchase that succeeds through to the e-mail form. The second empties the catalog
 * after the screen has loaded, so the purchase is refused, and then destroys the screen.
 */
package com.android.billingclient.api;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.fragment.CollectEmailFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Buying a membership as a signed-out user, with a test store that sells (TestStore, the only
 * place paid is allowed): the app makes a temporary account, buys, then asks for a real e-mail address; a
 * purchase the store refuses leaves the temporary account to be deleted when the user leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class MembershipPurchaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeStore() {
        // catalog is static and outlives the test, so it goes back to null here; otherwise later
        // tests in the same run would meet a store that sells.
        TestStore.catalog = null;
    }

    private static ProductDetails.SubscriptionOfferDetails plan(String id, ProductDetails.PricingPhase... phases) {
        return new ProductDetails.SubscriptionOfferDetails(id, "offer-" + id, List.of(phases));
    }

    private ActivityController<SignUpActivityIAP> openStore() throws Exception {
        AccountTestSupport.startApp();
        // Each price also goes in as millionths of the currency unit, so $3.99 is 3_990_000; the
        // annual plan has a free first phase before its $29.99 phase.
        TestStore.catalog = List.of(new ProductDetails("android_memberships", BillingClient.ProductType.SUBS, List.of(
                plan("android-plus-annual", new ProductDetails.PricingPhase("$0.00", 0), new ProductDetails.PricingPhase("$29.99", 29_990_000)),
                plan("android-plus-monthly", new ProductDetails.PricingPhase("$3.99", 3_990_000)),
                plan("android-pro-annual", new ProductDetails.PricingPhase("$59.99", 59_990_000)))));
        ActivityController<SignUpActivityIAP> controller = Robolectric.buildActivity(SignUpActivityIAP.class).setup();
        TestHost.settle();
        return controller;
    }

    private static int signInStatus(String email) throws Exception {
        // Signs in with the given address and a fixed password, then returns status.status_code;
        // these tests read 0 as an account existing under that address with that password.
        URL url = new URL("https://localhost:8443/wxengine/rest/session/authUser?format=json&wf_apikey=k&wf_user="
                + Uri.encode(email) + "&wf_pass=TEMP_ACCOUNT_PASSWORD");
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("status").getInt("status_code");
        }
    }

    @Test
    public void purchaseMakesATemporaryAccountThenTheEmailGivenReplacesIt() throws Exception {
        SignUpActivityIAP screen = openStore().get();
        assertEquals("$29.99", ((TextView) screen.findViewById(R.id.iap_yearly_price)).getText().toString());
        assertEquals("Save 37%", ((TextView) screen.findViewById(R.id.iap_yearly_save_badge)).getText().toString());
        assertEquals("Start your free 7-day trial!", ((TextView) screen.findViewById(R.id.iap_cta_button_text)).getText().toString());

        screen.findViewById(R.id.iap_cta_button).performClick();
        TestHost.settle();
        // A second settle lets work started by answers that arrived during the first one finish
        // too, before anything is checked.
        TestHost.settle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String temporary = prefs.getString("temp_email", "");
        assertTrue(temporary, temporary.endsWith("@android.appmail.example"));
        assertTrue("settings reload the new membership", prefs.getBoolean("refresh_settings", false));
        CollectEmailFragment collect = AccountTestSupport.shown(screen, CollectEmailFragment.class);
        assertNotNull("asks for an e-mail address", collect);

        String email = "buyer-" + UUID.randomUUID() + "@example.com";
        ((EditText) collect.getView().findViewById(R.id.collect_email_field)).setText(" " + email + " ");
        collect.getView().findViewById(R.id.btn_add_email).performClick();
        TestHost.settle();

        assertEquals("Email updated successfully!", ShadowToast.getTextOfLatestToast());
        // The temporary address is set to an empty string rather than removed, since a removed key
        // would return the null default here.
        assertEquals("", prefs.getString("temp_email", null));
        assertNull(AccountTestSupport.shown(screen, CollectEmailFragment.class));
        assertEquals("the account now has the given address", 0, signInStatus(email));
        // The temporary address no longer signs in, so the given address replaced it rather than a
        // second account being made.
        assertFalse(0 == signInStatus(temporary));
    }

    @Test
    public void purchaseRefusedByTheStoreLeavesNoTemporaryAccountBehind() throws Exception {
        ActivityController<SignUpActivityIAP> controller = openStore();
        // With the catalog null, launchBillingFlow finds the product neither owned nor offered and
        // answers ITEM_UNAVAILABLE with null purchases.
        TestStore.catalog = null;   // the store now refuses, as when the user cancels
        controller.get().findViewById(R.id.iap_cta_button).performClick();
        TestHost.settle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String temporary = prefs.getString("temp_email", "");
        // The temporary account exists even though the store refused, so it is made before the
        // purchase is attempted.
        assertEquals("temporary account made", 0, signInStatus(temporary));
        assertNull(AccountTestSupport.shown(controller.get(), CollectEmailFragment.class));

        // Only after pause, stop and destroy has the server stopped accepting the temporary
        // account; it then answers 5 instead of 0.
        controller.pause().stop().destroy();
        TestHost.settle();
        assertEquals("deleted again", 5, signInStatus(temporary));
        assertEquals("", prefs.getString("temp_email", null));
    }
}
