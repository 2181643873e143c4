/*
 * Holds the alert settings state for the UI and forwards user actions to the alert service. Each
 * public method launches a coroutine that first gets the Firebase messaging token and quietly
 * stops if that token or the user token is null. It then calls the service and logs any exception
 * rather than rethrowing it. Updates to whole alert types end by calling fetchAlerts, which
 * publishes the raw response on alertsResponse and a mapped TopLevelAlert list on alerts. Spot
 * changes are handed to top-level helpers along with this view model.
 */
package com.calvarix.android.alerts

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.calvarix.android.R
import earth.tempest.alertui.model.Spot
import earth.tempest.alertui.model.TopLevelAlert
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AlertsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as an empty list so observers get a value before the first fetch. fetchAlerts
     * replaces the whole list each time.
     */
    val alerts: MutableLiveData<List<TopLevelAlert>> = MutableLiveData(emptyList())
    private val alertSystemService = retrofit.create(AlertSystemService::class.java)

    private val mutableAlertsResponse = MutableLiveData<UserAlertSettingsResponse>()
    val alertsResponse: LiveData<UserAlertSettingsResponse> get() = mutableAlertsResponse

    /**
     * Turns the Firebase task callback into a suspend call that resumes with the token on success
     * and with null on failure. Callers also wrap it in try/catch, so a thrown exception likewise
     * becomes null.
     */
    private suspend fun fetchFcmToken(): String? = suspendCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            continuation.resume(if (task.isSuccessful) task.result else null)
        }
    }

    fun hello(userToken: String?, lat: Double, lon: Double, timeZoneName: String, uniqueIdentifier: String) {
        // Runs on the IO dispatcher, so the geocoding lookup and the network call stay off the
        // main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val fcmToken = try { fetchFcmToken() } catch (e: Exception) { null }
            // When either token is missing nothing is sent, and the caller gets no signal.
            if (userToken == null || fcmToken == null) return@launch
            // The name sent to the service is derived from the same lat/lon that is sent alongside
            // it.
            val deviceName = getReverseGeocodedName(getApplication(), lat, lon)
            try {
                alertSystemService.hello(
                    userToken,
                    fcmToken,
                    lat,
                    lon,
                    deviceName,
                    uniqueIdentifier,
                    timeZoneName
                )
            } catch (e: Exception) {
                Log.e("AlertsViewModel", "Failed to say hello", e)
            }
        }
    }

    fun signIn(userToken: String?, lat: Double, lon: Double, uniqueIdentifier: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val fcmToken = try { fetchFcmToken() } catch (e: Exception) { null }
            if (userToken == null || fcmToken == null) return@launch
            val deviceName = getReverseGeocodedName(getApplication(), lat, lon)

            try {
                alertSystemService.signIn(userToken, fcmToken, lat, lon, deviceName, uniqueIdentifier)
            } catch (e: Exception) {
                Log.e("AlertsViewModel", "Failed to sign in", e)
            }
        }
    }

    fun signOut(userToken: String?) {
        // Unlike hello and signIn, this uses the scope's default dispatcher.
        viewModelScope.launch {
            val fcmToken = try { fetchFcmToken() } catch (e: Exception) { null }
            if (userToken == null || fcmToken == null) return@launch
            try {
                alertSystemService.signOut(userToken, fcmToken)
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to sign out", e)
            }
        }
    }

    fun updateAlertSettings(userToken: String?, alert: TopLevelAlert, enabled: Boolean) {
        viewModelScope.launch {
            Log.d("UPDATING ", "GOV ALERT USER SETTINGS")
            val fcmToken = try { fetchFcmToken() } catch (e: Exception) { null }
            if (fcmToken == null || userToken == null) return@launch

            try {
                val request = UpdateUserAlertSettingsRequest(
                    alertType = alert.alertType,
                    enabled = enabled,
                    fcmToken = fcmToken
                )

                alertSystemService.updateUserAlertSettings(userToken, request)
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to update user alert settings", e)
            }
            // The refetch runs whether or not the update threw, so the list is reloaded from the
            // server after either outcome. fetchAlerts starts its own coroutine, so it is not
            // awaited here.
            fetchAlerts(userToken)
        }
    }

    fun updateAlertSettingsForCurrentLocation(
        userToken: String?,
        locationName: String? = null,
        deviceName: String? = null,
        lat: Double? = null,
        lon: Double? = null,
        timeZoneName: String? = null,
        enabled: Boolean
    ) {
        viewModelScope.launch {
            val fcmToken = try { fetchFcmToken() } catch (e: Exception) { null }
            // Logs only whether the token is present, never its value.
            Log.d("FCM ", "TOKEN " + if (fcmToken == null) "null" else "present")
            if (fcmToken == null || userToken == null) return@launch

            try {
                // The alert type is fixed to "gov_alerts". Location fields the caller omits stay
                // null in the request.
                val request = UpdateUserAlertSettingsRequest(
                    alertType = "gov_alerts",
                    enabled = enabled,
                    fcmToken = fcmToken,
                    locationName = locationName,
                    deviceName = deviceName,
                    lat = lat,
                    lon = lon,
                    timeZoneName = timeZoneName
                )

                alertSystemService.updateUserAlertSettingsCurrentLocation(userToken, request)
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to update user alert settings", e)
            }
            fetchAlerts(userToken)
        }
    }

    fun updateAlertSettingForSpot(userToken: String?, spotId: Int, alertType: String, enabled: Boolean) {
        viewModelScope.launch {
            // Delegates with this view model as an argument and passes the spot id, alert type and
            // flag through unchanged.
            updateSpotAlertSetting(userToken, alertType, enabled, this@AlertsViewModel, spotId)
        }
    }

    fun deleteAlertSettingForSpot(userToken: String?, spotId: Int, alertType: String) {
        viewModelScope.launch {
            deleteSpotAlertSetting(userToken, this@AlertsViewModel, spotId, alertType)
        }
    }

    fun fetchAlerts(userToken: String?) {
        viewModelScope.launch {
            val fcmToken = try { fetchFcmToken() } catch (e: Exception) { null }
            if (fcmToken == null || userToken == null) return@launch
            try {
                val responseBody = alertSystemService.getUserAlertSettings(userToken, fcmToken)
                Log.d("AllAlertsActivity", "User alert settings: ${responseBody}")

                // postValue queues the update, while the next line sets alerts immediately. So
                // alerts observers may see the new data before alertsResponse observers do.
                mutableAlertsResponse.postValue(responseBody)
                // Assigning value directly works here because this coroutine runs on the scope's
                // default main dispatcher.
                alerts.value = responseBody.userAlertSettings.mapAlerts()
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to get user alert settings", e)
            }
        }
    }

    private fun List<UserAlertSetting>.mapAlerts(): List<TopLevelAlert> {
        return this.map {
            // Any alert type other than "gov_alerts" gets the wind alerts title, including unknown
            // types.
            val title = if (it.alertType == "gov_alerts") {
                getApplication<Application>().getString(R.string.GetAlertsWhen)
            } else {
                getApplication<Application>().getString(R.string.WindAlerts)
            }
            // A missing currentLocation block counts as disabled.
            val currentLocationEnabled = it.currentLocation?.enabled ?: false

            val canAddSpot = it.alertType == "wind_alerts"
            val alertType = it.alertType
            val header = if (it.alertType == "gov_alerts") {
                getApplication<Application>().getString(R.string.GetAlertsWhen)
            } else {
                getApplication<Application>().getString(R.string.WindAlerts)
            }
            // Wind alerts are always shown as enabled, whatever the server flag says. Every other
            // type uses the server's enabled value.
            val enabled: Boolean = if (it.alertType == "wind_alerts") {
                true
            } else {
                it.enabled
            }
            // Spots with a null or blank name are dropped, and a null calvaRixId becomes 0. For
            // example, spots named "Bay", " " and null reduce to just "Bay".
            TopLevelAlert(
                canAddSpot = canAddSpot,
                alertType = alertType,
                spots = it.spots.orEmpty().filter { spot -> spot.name?.isNotBlank() == true }.map { spot -> Spot(
                    id = spot.spotId,
                    calvaRixId = spot.calvaRixId ?: 0,
                    name = spot.name ?: "",
                    enabled = spot.enabled
                ) },
                message = title,
                toggleableVerb = header,
                enabled = enabled,
                currentLocationEnabled = currentLocationEnabled
            )
        }
    }
}
