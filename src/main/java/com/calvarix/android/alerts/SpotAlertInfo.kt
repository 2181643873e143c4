/*
 * Describes the alert settings for one spot as Gson reads them from JSON, nesting SpotAlertHistory
 * records in two lists.
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

/**
 * Only enabled and spotId are non-null; either list may be null.
 */
data class SpotAlertInfo(
    @SerializedName("enabled")
    val enabled: Boolean,
    @SerializedName("name")
    val name: String?,
    @SerializedName("spot_id")
    val spotId: Int,
    @SerializedName("wind_alert_id")
    val calvaRixId: Int?,
    @SerializedName("active")
    val active: Boolean?,
    @SerializedName("notification_history")
    val history: List<SpotAlertHistory>?,
    @SerializedName("active_alerts")
    val activeGovAlerts: List<SpotAlertHistory>?
)
