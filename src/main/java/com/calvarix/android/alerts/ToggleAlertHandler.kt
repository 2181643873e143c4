package com.calvarix.android.alerts

import android.os.Handler
import android.os.Looper
import android.os.Message
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Receives the changeAlertStatus reply and resumes the waiting caller with its outcome. A what of
 * 1 means success, as for the other alert requests; any other value resumes with a failure.
 */
class ToggleAlertHandler(
    private val continuation: Continuation<Result<Unit>>,
    looper: Looper
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            continuation.resume(Result.success(Unit))
        } else {
            continuation.resume(Result.failure(Exception("Failed to change alert status")))
        }
    }
}
