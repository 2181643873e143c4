/*
 * Top-level JSON reply from which Gson builds the list of UserAlertSetting entries, alongside
 * nullable app and status.
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

data class UserAlertSettingsResponse(
    @SerializedName("app")
    val app: String?,
    @SerializedName("status")
    val status: AlertStatus?,
    @SerializedName("user_alert_settings")
    val userAlertSettings: List<UserAlertSetting>
)
