package com.calvarix.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calvarix.android.activity.StartActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the shell tests look at and touch: shown texts, the screen in the content frame, and the
 * stand-in server's answer to a request, as a phone's user or the server's log would see them.
 */
public final class ShellScreen {

    private ShellScreen() {
    }

    /** The shown view whose text is exactly {@code text}, or null. */
    public static View find(View root, String text) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no shown \"" + text + "\" in " + texts(root), view);
        view.performClick();
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The screen shown in the activity's content frame (R.id.root). */
    public static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /** A start after the first: onboarding seen, the wind list chosen (as the tour leaves it). */
    public static StartActivity secondStart() throws Exception {
        Application app = TestHost.bootDevice();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("primary_activity", "Fish")
                .putBoolean("hide_onboarding", true).putInt("currentSelectedMenuItem", 13).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        return start;
    }

    /** Opens the side menu as the user does (the screen's hamburger) and returns its view. */
    public static View openMenu(StartActivity start) throws Exception {
        screen(start).requireView().findViewById(R.id.toolbar_hamburger).performClick();
        TestHost.settle();
        assertTrue(start.getSlidingMenu().isMenuShowing());
        return start.getSupportFragmentManager().findFragmentById(R.id.sliding_root).requireView();
    }

    /** The stand-in server's status code for a wxengine call made with this token. */
    public static int serverStatus(String path, String token) throws Exception {
        URL url = new URL("https://localhost:8443/wxengine/rest/" + path + "?format=json&wf_apikey=test&wf_token=" + token);
        try (InputStream in = url.openStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return answer.getJSONObject("status").getInt("status_code");
        }
    }
}
