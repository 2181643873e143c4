package com.calvarix.android.alerts

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private val spotAlertSystemService: AlertSystemService by lazy {
    retrofit.create(AlertSystemService::class.java)
}

/**
 * A failed token task gives null, which callers treat as "skip the request".
 */
private suspend fun fetchSpotFcmToken(): String? = suspendCoroutine { continuation ->
    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        continuation.resume(if (task.isSuccessful) task.result else null)
    }
}

/**
 * Turns one alert type on or off for a spot, then refreshes the view model's alerts, even after
 * a failure, so the UI shows the server's state.
 */
suspend fun updateSpotAlertSetting(
    userToken: String?,
    alertType: String,
    enabled: Boolean,
    alertsViewModel: AlertsViewModel,
    spotId: Int
) {
    val fcmToken = try { fetchSpotFcmToken() } catch (e: Exception) { null }
    if (fcmToken == null || userToken == null) return
    try {
        val request = UpdateUserAlertSettingsRequest(
            alertType = alertType,
            enabled = enabled,
            fcmToken = fcmToken,
            spotId = spotId
        )
        spotAlertSystemService.updateUserAlertSettingsSpot(userToken, request)
    } catch (e: Exception) {
        Log.e("AlertsViewModel", "Failed to update spot alert setting", e)
    }
    alertsViewModel.fetchAlerts(userToken)
}

/**
 * Removes a spot from one alert type, then refreshes the view model's alerts.
 */
suspend fun deleteSpotAlertSetting(
    userToken: String?,
    alertsViewModel: AlertsViewModel,
    spotId: Int,
    alertType: String
) {
    val fcmToken = try { fetchSpotFcmToken() } catch (e: Exception) { null }
    if (fcmToken == null || userToken == null) return
    try {
        val request = UpdateUserAlertSettingsRequest(
            alertType = alertType,
            enabled = false,
            fcmToken = fcmToken,
            spotId = spotId
        )
        spotAlertSystemService.deleteUserAlertSettingsSpot(userToken, request)
    } catch (e: Exception) {
        Log.e("AlertsViewModel", "Failed to delete spot alert setting", e)
    }
    alertsViewModel.fetchAlerts(userToken)
}
