/*
 * Drives the membership sign-up screen and the membership matrix screen under Robolectric, after
 * AccountTestSupport.startApp has prepared the app. The first test opens on a preselected tier and
 * clicks its buttons one by one. After each click it reads the next started intent through
 * AccountTestSupport.nextStarted to learn what was launched. The second test builds the sign-up
 * screen once, then opens the matrix for one level and reads its rows and the detail sheet of one
 * row.
 */
package com.calvarix.android.activity;

import static com.calvarix.android.AccountTestSupport.className;
import static com.calvarix.android.AccountTestSupport.nextStarted;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The membership screen with the store unpaid (it offers no products): tiers and benefits come
 * from the server's products, a paid tier's button buys nothing and makes no account, Free leads
 * to the free sign-up, and "Learn more" opens the feature matrix of the tier shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityIAPTest {

    /**
     * The application Robolectric creates for the test; every intent and preference lookup below
     * is built against it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the current text of the view with that id under screen; a view that is not a TextView
     * fails with ClassCastException.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tiersFromTheServerAndWithoutStoreProductsNothingIsBought() throws Exception {
        AccountTestSupport.startApp();
        // Tier index 2 is preselected; the checks below show it is the Pro tier, whose matrix
        // level is "49".
        Intent open = new Intent(app, SignUpActivityIAP.class).putExtra(SignUpActivityIAP.EXTRA_PRESELECTED_TIER, 2);
        SignUpActivityIAP screen = Robolectric.buildActivity(SignUpActivityIAP.class, open).setup().get();
        TestHost.settle();
        // The decor view is used as the root so that any view in the window can be found by id.
        View root = screen.getWindow().getDecorView();

        assertEquals("Pro Membership Benefits", text(root, R.id.iap_benefits_title));
        assertTrue(ShellScreen.texts(screen.findViewById(R.id.iap_benefits_container)).contains("Sea surface temperatures"));
        // With no store products there is no price to show, so the yearly price field stays empty.
        assertEquals("no store price", "", text(root, R.id.iap_yearly_price));
        screen.findViewById(R.id.iap_cta_button).performClick();
        TestHost.settle();
        // The paid tier's button starts no activity, so nextStarted has nothing to return.
        assertNull(nextStarted());
        // The account token preference is still unset, showing the click also created no account.
        assertNull("no temporary account", PreferenceManager.getDefaultSharedPreferences(app).getString("app_account_token", null));

        screen.findViewById(R.id.iap_learn_more).performClick();
        Intent matrix = nextStarted();
        assertEquals(MembershipMatrixActivity.class.getName(), className(matrix));
        // The matrix receives the tier's level as the string "49", not the tier index 2 used to
        // open the screen.
        assertEquals("Pro", "49", matrix.getStringExtra(MembershipMatrixActivity.LEVEL));

        // Switching to the Free tab rewrites the same title and benefits container in place.
        screen.findViewById(R.id.iap_tab_free).performClick();
        assertEquals("Free Membership", text(root, R.id.iap_benefits_title));
        List<String> freeBenefits = ShellScreen.texts(screen.findViewById(R.id.iap_benefits_container));
        // The free benefits must be non-empty and must lack the paid "No ads"; the list itself is
        // the failure message.
        assertTrue(freeBenefits.toString(), !freeBenefits.contains("No ads") && !freeBenefits.isEmpty());
        screen.findViewById(R.id.iap_cta_button).performClick();
        assertEquals(FreeSignUpActivity.class.getName(), className(nextStarted()));
    }

    @Test
    public void featureMatrixPlacesEachFeatureUnderTheLowestTierThatHasIt() throws Exception {
        AccountTestSupport.startApp();
        // The sign-up screen is built and settled once before the matrix so that whatever it loads
        // on setup is in place; the instance is not kept.
        Robolectric.buildActivity(SignUpActivityIAP.class).setup();
        TestHost.settle();
        Intent open = new Intent(app, MembershipMatrixActivity.class)
                .putExtra(MembershipMatrixActivity.LEVEL, "49");
        MembershipMatrixActivity matrix = Robolectric.buildActivity(MembershipMatrixActivity.class, open).setup().get();
        TestHost.settle();

        List<String> rows = ShellScreen.texts(matrix.findViewById(R.id.membershipList));
        // Each heading names the lowest tier holding the features below it plus every tier above;
        // for example, "No ads" starts at Plus and "Extended forecasts" at Pro. Only the first
        // seven rows are compared.
        assertEquals(rows.toString(), List.of("Plus, Pro and Gold Memberships", "Nautical charts", "Premium stations", "No ads",
                "Pro and Gold Memberships", "Sea surface temperatures", "Extended forecasts"), rows.subList(0, 7));

        ListView list = matrix.findViewById(R.id.membershipList);
        View row = ShellScreen.find(list, "Extended forecasts");
        int position = list.getPositionForView(row);
        // getPositionForView maps the row view back to its adapter position, which
        // performItemClick needs together with that position's item id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        List<String> sheet = ShellScreen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The sheet shows the feature's description, a blank line, then the tiers that include it.
        assertTrue(sheet.toString(), sheet.contains("Forecasts beyond three days.\n\nPro, Gold"));
    }
}
