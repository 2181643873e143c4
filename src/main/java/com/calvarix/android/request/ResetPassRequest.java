package com.calvarix.android.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * Asks the server to mail a password reset link (member/sendPasswordResetToken). The listener is
 * told on the main thread.
 */
public class ResetPassRequest extends Request {

    public interface IOnResetPassRequestListener {
        void onSuccess();

        void onFailed();
    }

    private IOnResetPassRequestListener listener;

    public ResetPassRequest(Context context, IOnResetPassRequestListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (listener == null) {
            return;
        }
        if (getStatusCode() == STATUS_SUCCESS) {
            listener.onSuccess();
        } else {
            listener.onFailed();
        }
    }
}
