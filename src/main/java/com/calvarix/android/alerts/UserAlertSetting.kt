/*
 * Pairs one alert type and its enabled flag with per-spot settings and an optional current
 * location, as read from JSON.
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

data class UserAlertSetting(
    @SerializedName("alert_type")
    val alertType: String,
    @SerializedName("enabled")
    val enabled: Boolean,
    @SerializedName("spots")
    val spots: List<SpotAlertInfo>?,
    @SerializedName("current_location")
    val currentLocation: CurrentLocation?
)
