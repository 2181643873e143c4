/*
 * Sends an onsite report by letting the report add its fields to the first UrlBuilder, then
 * running the inherited request. Once it completes, the listener gets true only when the status
 * code equals STATUS_SUCCESS.
 */
package com.calvarix.android.request;

import android.content.Context;

import com.calvarix.android.data.OnsiteReportPost;

import org.json.JSONObject;

/**
 * Sends an onsite report (collection/onsiteReport); the listener learns on the main thread
 * whether the server took it.
 */
public class PostOnsiteReportRequest extends Request {

    public interface IOnRequestPostedListener {
        void onRequestPosted(boolean success);
    }

    private OnsiteReportPost post;
    private IOnRequestPostedListener listener;

    public PostOnsiteReportRequest(Context context, OnsiteReportPost post, IOnRequestPostedListener listener) {
        super(context);
        this.post = post;
        this.listener = listener;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        // This must come before super.doInBackground, which gets the same builders.
        post.addParameters(params[0]);
        return super.doInBackground(params);
    }

    @Override
    public void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (listener != null) {
            // Any status other than STATUS_SUCCESS, including a failed call, gives false; a null
            // listener is never called.
            listener.onRequestPosted(getStatusCode() == STATUS_SUCCESS);
        }
    }
}
