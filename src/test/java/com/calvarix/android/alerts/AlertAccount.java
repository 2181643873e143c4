package com.calvarix.android.alerts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.braravio.library.WFHelper;
import com.calvarix.android.TestHost;
import com.calvarix.android.data.Alert;
import com.calvarix.android.request.RequestManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the alert tests share: a new member signed up through the app, the server's view of the
 * member's alerts, and the texts a screen shows.
 */
public final class AlertAccount {

    private AlertAccount() {
    }

    /** Signs a new free member up through RequestManager, as the sign-up screen does. */
    public static void signUp(Context context) throws Exception {
        // As on a phone, the guest session comes first; the sign-up then upgrades it.
        RequestManager.getInstance(context).getUser();
        TestHost.settle();
        RequestManager.getInstance(context).createFreeAccount("alerts-" + UUID.randomUUID() + "@example.com",
                "secret-77", false, null, new Handler(Looper.getMainLooper()));
        TestHost.settle();
        if (!RequestManager.getInstance(context).isSignedIn()) throw new AssertionError("sign-up failed");
    }

    /** Adds an average-wind alert, every day and direction, through RequestManager; returns its id. */
    public static int addAlert(Context context, int spotId, int min, String from, String to) throws Exception {
        Alert alert = new Alert();
        alert.setSpotId(spotId);
        alert.setWindMin(min, "mph");
        alert.setTrigger(1);
        alert.setFrequency(60);
        alert.setFromTime(Integer.parseInt(from.substring(0, 2)), Integer.parseInt(from.substring(3)));
        alert.setToTime(Integer.parseInt(to.substring(0, 2)), Integer.parseInt(to.substring(3)));
        int count = alerts(context).size();
        RequestManager.getInstance(context).addAlert(alert, new Handler(Looper.getMainLooper()));
        TestHost.settle();
        return alerts(context).get(count).getAsJsonObject().get("id").getAsInt();
    }

    /** The member's wind alerts as the server holds them, oldest first. */
    public static JsonArray alerts(Context context) throws Exception {
        return get("/wxengine/rest/alert/getAlerts?wf_apikey=&wf_token=" + token(context)).getAsJsonArray("alerts");
    }

    public static JsonObject alert(Context context, int id) throws Exception {
        for (JsonElement a : alerts(context)) {
            if (a.getAsJsonObject().get("id").getAsInt() == id) return a.getAsJsonObject();
        }
        return null;
    }

    public static JsonArray devices(Context context) throws Exception {
        return get("/wxengine/rest/alert/getAlertDevices?wf_apikey=&wf_token=" + token(context)).getAsJsonArray("alert_devices");
    }

    /** The member's alert-system settings of one type ("gov_alerts" or "wind_alerts"). */
    public static JsonObject settings(Context context, String type) throws Exception {
        for (JsonElement s : get("/alerts/user_alert_settings?fcm_token=test&wf_token=" + token(context))
                .getAsJsonArray("user_alert_settings")) {
            if (s.getAsJsonObject().get("alert_type").getAsString().equals(type)) return s.getAsJsonObject();
        }
        return null;
    }

    private static String token(Context context) throws Exception {
        return URLEncoder.encode(WFHelper.getInstance().getToken(context), "UTF-8");
    }

    private static JsonObject get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("https://localhost:8443" + pathAndQuery).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Texts of the shown views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** Texts of every row an adapter view holds, laid out or not. */
    public static List<String> rowTexts(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    /** The shown view under root whose text is exactly text, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
