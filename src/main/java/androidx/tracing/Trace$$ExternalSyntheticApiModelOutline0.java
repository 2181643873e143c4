/*
 * Static helpers that each make one new platform object (topics or deletion request builders, a
 * job content trigger, a web message, a tracing config builder) with a single constructor call and
 * return it. The helpers share no state, so they can be called in any order.
 */
package androidx.tracing;

import android.adservices.measurement.DeletionRequest;
import android.adservices.topics.GetTopicsRequest;
import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int i) {
        // The URI and the int flags go straight to the constructor unchanged.
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static WebMessage newWebMessage(String str, WebMessagePort[] webMessagePortArr) {
        return new WebMessage(str, webMessagePortArr);
    }

    public static void noOp() {
    }

    public static DeletionRequest.Builder newDeletionRequestBuilder() {
        return new DeletionRequest.Builder();
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }
}
