package com.calvarix.android.request;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a new guest token (session/getToken) and waits for the answer; RequestManager.getWfToken
 * stores what it returns.
 */
public class TokenRequest {

    public TokenRequest() {
    }

    /**
     * The parsed answer, or null when the request or the parsing fails. Called on the main thread
     * (RequestManager.checkToken's handler), the request runs on a worker thread and is waited
     * for, since Android forbids network access on the main thread.
     */
    public JSONObject execute(final Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final JSONObject[] answer = new JSONObject[1];
            Thread worker = new Thread(() -> answer[0] = fetch(context));
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return answer[0];
        }
        return fetch(context);
    }

    private JSONObject fetch(Context context) {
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
