package com.calvarix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braravio.library.WFHelper;
import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;

/**
 * Keeps the braravio library's session in step with the app's own: after the app signs in or
 * out, the library gets the app's token and reloads its user with it.
 */
public class LegacyBridgeUtils {

    public interface RequestListener {
        void onComplete();
    }

    /**
     * Hands the app's current token to the library, then checks it with the library so its stored
     * user matches. The listener is called on the main thread when the check has answered.
     */
    public static void updateToken(Context context, final RequestListener listener) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        User user = RequestManager.getInstance(appContext).getUser();
        String token = user != null && user.getToken() != null ? user.getToken() : "";
        WFHelper.getInstance().setToken(appContext, token);

        com.braravio.library.request.RequestManager.getInstance().checkToken(appContext, WFConfig.apiKey,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Status 2 is followed by a second message once the token is renewed.
                        if (msg.what == 2) return;
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                });
    }
}
