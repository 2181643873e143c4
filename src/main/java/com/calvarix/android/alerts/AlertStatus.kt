/*
 * Gson model of a status code and message read from snake_case keys.
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

data class AlertStatus(
    @SerializedName("status_code")
    val statusCode: Int,
    @SerializedName("status_message")
    val statusMessage: String
)
