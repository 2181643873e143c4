/*
 * A Request subclass whose one addition is to turn the status code, read after the base's
 * onPostExecute has run, into one of two listener calls.
 */
package com.calvarix.android.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * Deletes the member's account (member/deleteMember). The listener is told on the main thread.
 */
public class DeleteAccountRequest extends Request {

    public interface IOnDeleteAccountListener {
        void onSuccess();

        void onFailed();
    }

    private IOnDeleteAccountListener listener;

    public DeleteAccountRequest(Context context, IOnDeleteAccountListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // A null listener means nobody waits for the answer; the base handling above still runs.
        if (listener == null) {
            return;
        }
        // Any status other than STATUS_SUCCESS counts as a failure.
        if (getStatusCode() == STATUS_SUCCESS) {
            listener.onSuccess();
        } else {
            listener.onFailed();
        }
    }
}
