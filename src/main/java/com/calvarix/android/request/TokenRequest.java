package com.calvarix.android.request;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a new guest token (session/getToken) on the calling thread; RequestManager.getWfToken
 * runs it off the main thread and stores what it returns.
 */
public class TokenRequest {

    public TokenRequest() {
    }

    /**
     * The parsed answer, or null when the request or the parsing fails.
     */
    public JSONObject execute(Context context) {
        URI uri = UrlBuilder.getTokenURI(context);
        if (uri == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.e("CalvaRix", "TokenRequest failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
