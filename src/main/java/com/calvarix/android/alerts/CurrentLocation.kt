package com.calvarix.android.alerts

import com.google.gson.annotations.SerializedName

/**
 * The current_location entry of a user alert setting; enabled is null when the key is missing.
 */
data class CurrentLocation(
    @SerializedName("enabled")
    val enabled: Boolean?
)
