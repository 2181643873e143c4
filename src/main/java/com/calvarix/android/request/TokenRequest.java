package com.calvarix.android.request;

import android.content.Context;
import android.os.Looper;

import com.braravio.library.request.RequestUtilities;

import java.net.URI;

import org.json.JSONObject;

/**
 * Fetches a new guest token (session/getToken) and waits for the answer; RequestManager.getWfToken
 * stores what it returns.
 */
public class TokenRequest {

    public TokenRequest() {
    }

    /**
     * The parsed answer (an error's body too), or null when the request or the parsing fails.
     * Called on the main thread (RequestManager.checkToken's handler), the request runs on a
     * worker thread and is waited for, since Android forbids network access on the main thread.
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
        return uri == null ? null : RequestUtilities.getJSONfromURL(uri.toString());
    }
}
