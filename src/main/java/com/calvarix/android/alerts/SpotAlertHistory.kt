/*
 * Holds one alert record that Gson fills from JSON, with each SerializedName binding a snake_case
 * key to a property.
 */
package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

/**
 * All properties are nullable and all times stay unparsed strings beside a separate timezone;
 * SpotAlertInfo reuses this type for both of its alert lists.
 */
data class SpotAlertHistory(
    @SerializedName("alert_id")
    val alertId: Int?,
    @SerializedName("is_fx_alert")
    val isFxAlert: Boolean?,
    @SerializedName("observation_time_local")
    val observationTimeLocal: String?,
    @SerializedName("sent_time_local")
    val sentTimeLocal: String?,
    @SerializedName("alert_text")
    val alertText: String?,
    @SerializedName("event")
    val eventText: String?,
    @SerializedName("id")
    val govAlertId: String?,
    @SerializedName("effective_time_local")
    val effectiveTime: String?,
    @SerializedName("end_time_local")
    val endTime: String?,
    @SerializedName("timezone")
    val timezone: String?
)
