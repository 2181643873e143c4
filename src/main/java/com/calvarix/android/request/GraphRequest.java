/*
 * Loads a graph image off the main thread and delivers it through a Handler message, because
 * doInBackground returns null in every case. The request URL comes from the first UrlBuilder. The
 * body is read whole by download and tried first as an image. If it is not an image, it is read as
 * JSON and a second download of its "url" follows. getScale is a separate helper that turns a
 * screen density into the graph scale string.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a forecast graph image (graph/getGraph). The answer is the image itself, or JSON whose
 * "url" names the image. The handler gets what 1 with the Bitmap in obj, or what 0 with a null
 * obj when no image could be loaded.
 */
public class GraphRequest extends Request {
    public static final int TIME_OFFSET_LONG = 168;
    public static final int GRAPH_HEIGHT = 300;
    public static final int LONG_GRAPH_HEIGHT = 400;
    public static final String COLOR_AXES = "333333";
    public static final String COLOR_BG = "ffffff";
    public static final String HIDE_ARROWS = "false";
    public static final String HIDE_WATERMARK = "true";

    private Handler mHandler;

    public GraphRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    /**
     * The graph scale for a screen density: "1" up to mdpi, "1.5" for hdpi, "2" for xhdpi, "3"
     * above.
     */
    public static String getScale(int densityDpi) {
        // The comparisons use the platform density constants of 160, 240 and 320 dpi. For example,
        // 213 dpi passes the first test, is at most 240 and gives "1.5", while 480 dpi passes none
        // of the tests and gives "3".
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "1";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return "1.5";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "2";
        }
        return "3";
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        Bitmap bitmap = null;
        URI uri = params[0].getURI();
        if (uri != null) {
            try {
                // A literal "+" in a query string is read by servers as a space, so it is sent as
                // %2B to keep it a plus sign.
                byte[] body = download(new URL(uri.toString().replace("+", "%2B")));
                // decodeByteArray returns null when the bytes are not a known image format, and
                // that is the sign to try the JSON form.
                bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (bitmap == null) {
                    // A body that is neither an image nor JSON throws JSONException here, and the
                    // handler then gets what 0.
                    JSONObject json = new JSONObject(new String(body, "UTF-8"));
                    String imageUrl = json.optString("url", "");
                    // A missing or empty "url" skips the second download, so bitmap stays null.
                    if (!imageUrl.isEmpty()) {
                        byte[] image = download(new URL(imageUrl));
                        bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    }
                }
            } catch (IOException | JSONException e) {
                // Every failure only logs and falls through, so the handler is still told what 0.
                Log.e("CalvaRix", "GraphRequest failed", e);
            }
        }
        if (mHandler != null) {
            Message msg = new Message();
            // Sent from the worker thread; the Handler runs it on its own looper.
            msg.what = bitmap != null ? 1 : 0;
            msg.obj = bitmap;
            mHandler.sendMessage(msg);
        }
        return null;
    }

    /**
     * Connects within 15 s and waits at most 30 s between reads. An HTTP error status makes
     * getInputStream throw, which counts as a failure. The body is copied in 8 KiB chunks and held
     * in memory, and the finally block disconnects even when reading fails.
     */
    private static byte[] download(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
