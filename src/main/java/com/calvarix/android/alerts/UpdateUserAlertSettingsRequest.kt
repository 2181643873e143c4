package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

/**
 * JSON body of the settings updates. Gson leaves null fields out, so only the fields a call sets
 * are sent.
 */
data class UpdateUserAlertSettingsRequest(
    @SerializedName("alert_type")
    val alertType: String,
    @SerializedName("enabled")
    val enabled: Boolean,
    @SerializedName("fcm_token")
    val fcmToken: String,
    @SerializedName("location_name")
    val locationName: String? = null,
    @SerializedName("device_name")
    val deviceName: String? = null,
    @SerializedName("lat")
    val lat: Double? = null,
    @SerializedName("lon")
    val lon: Double? = null,
    @SerializedName("timezone")
    val timeZoneName: String? = null,
    @SerializedName("spot_id")
    val spotId: Int? = null
)
