package com.calvarix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.request.RequestManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the spot list tests share: a new member signed up through the app, the names on a spot
 * list's rows, and the stand-in server's view of a member's favourites.
 */
public final class ListsTestSupport {

    private ListsTestSupport() {
    }

    /**
     * Signs a new free member up through RequestManager, as the sign-up screen does, once the
     * answers to an earlier test's requests have come back (they would replace the session).
     */
    public static void signUp(Context context) throws Exception {
        TestHost.settle();
        RequestManager.getInstance(context).getWfToken();
        RequestManager.getInstance(context).createFreeAccount("lists-" + UUID.randomUUID() + "@example.com",
                "secret-77", false, null, new Handler(Looper.getMainLooper()));
        TestHost.settle();
        if (!RequestManager.getInstance(context).isSignedIn()) throw new AssertionError("sign-up failed");
    }

    /** Names on the spot rows shown, top to bottom. */
    public static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.spot_name);
            if (name != null && name.isShown()) names.add(name.getText().toString());
        }
        return names;
    }

    /** The shown row whose spot name is {@code name}. */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.spot_name);
            if (text != null && name.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /** Spot ids of the member's active profile on the server, in the member's order. */
    public static List<Integer> serverFavorites(Context context) throws Exception {
        String token = RequestManager.getInstance(context).getUser().getToken();
        URL url = new URL("https://localhost:8443/wxengine/rest/spot/getSpotSetByProfile?format=json&wf_apikey=k"
                + "&spot_types=1,100,101,200&wf_token=" + token + "&profile_id="
                + RequestManager.getInstance(context).getUser().getActiveProfileId());
        try (InputStream in = url.openStream()) {
            JSONArray values = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data_values");
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) ids.add(values.getJSONArray(i).getInt(0));
            return ids;
        }
    }
}
