/*
 * Top-level helpers that drive the alert screens and the alert sign-in calls. getAlertDeviceId and
 * getAllAlerts wrap AsyncTask requests in suspend functions by resuming the coroutine from a
 * main-looper Handler. goToAlertSetupActivity chains them to find this device's alert for a spot.
 * The sign-in and hello helpers read a location only once fine-location permission is granted,
 * then pass the token, coordinates and uuid to AlertsViewModel.
 */
package com.calvarix.android.alerts

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.braravio.library.WFHelper
import com.calvarix.android.LocationRequest
import com.calvarix.android.R
import com.calvarix.android.CalvaRixApplication
import com.calvarix.android.activity.AlertSetupActivity
import com.calvarix.android.data.Alert
import com.calvarix.android.data.AlertDevice
import com.calvarix.android.fragment.AllAlertsFragment
import com.calvarix.android.request.AlertDevicesRequest
import com.calvarix.android.request.AlertRequest
import com.calvarix.android.request.RequestManager
import com.calvarix.android.request.UrlBuilder
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until the request's handler receives a message, then returns the id of the AlertDevice
 * carried in msg.obj; the resume happens on the main thread.
 */
suspend fun getAlertDeviceId(context: Context): Int {
    return suspendCoroutine { cont ->
        val url = UrlBuilder(context, "/wxengine/rest/alert/getAlertDevices")
        
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val device = msg.obj as AlertDevice
                cont.resume(device.id)
            }
        }
        
        val task = AlertDevicesRequest(context, handler)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
    }
}

suspend fun getAllAlerts(): ArrayList<Alert> = suspendCoroutine { cont ->
    val url = UrlBuilder(CalvaRixApplication.getInstance(), "/wxengine/rest/alert/getAlerts")
    url.addParameter("device_type_ids", 5)
    
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Any what other than 1 counts as failure and is rethrown to the caller as an
            // Exception.
            if (msg.what != 1) {
                cont.resumeWithException(Exception("Failed to load alerts"))
                return
            }
            // The result is read from AllAlertsFragment's shared list, not from the message, so it
            // is whatever that list holds when the message arrives.
            val alerts = AllAlertsFragment.alertsList
            cont.resume(alerts)
        }
    }
    
    val task = AlertRequest(CalvaRixApplication.getInstance(), handler)
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
}

/**
 * Runs the two requests one after the other, keeps alerts whose device id matches this device, and
 * opens the setup screen for the first one on the given spot. For example, spot 12 with no
 * matching alert simply returns and nothing starts.
 */
suspend fun goToAlertSetupActivity(context: Context, spotId: Int) {
    val deviceId = getAlertDeviceId(context)
    val allAlerts = getAllAlerts()
    val filteredAlerts = allAlerts.filter { it.alertDeviceId == deviceId }
    
    val alertData = filteredAlerts.firstOrNull { it.spotId == spotId } ?: return
    
    val intent = Intent(context, AlertSetupActivity::class.java).apply {
        putExtra("_id", alertData.spotId)
        putIntegerArrayListExtra("alertDirections", alertData.directions)
        putExtra("alertMinThreshold", alertData.windMin)
        putExtra("alertMaxThreshold", alertData.windMax)
        putExtra("alertTrigger", alertData.trigger)
        putExtra("alertFrequency", alertData.frequency)
        putExtra("fromHour", alertData.fromHour)
        putExtra("fromMinute", alertData.fromMinute)
        putExtra("toHour", alertData.toHour)
        putExtra("toMinute", alertData.toMinute)
        putExtra("alertId", alertData.alertId)
        putIntegerArrayListExtra("alertDays", alertData.days)
        putExtra("alertEnabled", alertData.isEnabled)
    }
    context.startActivity(intent)
} 

/**
 * Starts the setup screen with only the spot id, so no alert id or settings are passed along.
 */
fun goToNewAlertSetupActivity(context: Context, name: String?, spotId: Int) {
    val intent = Intent(context, AlertSetupActivity::class.java).apply {
        putExtra("_id", spotId)
    }
    context.startActivity(intent)
}

/**
 * Does nothing when no location is available, including when fine-location permission is missing.
 */
fun getLocationAndSignIn(activity: Activity, alertsViewModel: AlertsViewModel) {
    val location = getLocation(activity) ?: return
    
    val wfid = WFHelper.getInstance().getToken(activity)
    val lat = location.latitude
    val lon = location.longitude
    val uuid = CalvaRixApplication.getUuid(activity)
    
    alertsViewModel.signIn(wfid, lat, lon, uuid)
}

fun signOut(context: Context, alertsViewModel: AlertsViewModel) {
    val wfid = WFHelper.getInstance().getToken(context)
    alertsViewModel.signOut(wfid)
}

fun getLocationAndSendHello(activity: Activity, alertsViewModel: AlertsViewModel) {
    val location = getLocation(activity)
    val signedIn = RequestManager.getInstance(activity).isSignedIn
    
    
    Log.d("SAYHELLO ", "LOCATION< SIGNEDIN " + location + " " +signedIn)
    if (location == null && !signedIn) return
    // The hello needs coordinates, so it goes out only when a location was found, along with the
    // device's time zone id.
    if (location != null) {
        val timezone = getDeviceTimeZone()
        val wfid = WFHelper.getInstance().getToken(activity)
        val lat = location.latitude
        val lon = location.longitude
        val uuid = CalvaRixApplication.getUuid(activity)

        alertsViewModel.hello (wfid, lat, lon, timezone, uuid)
    }
}


/**
 * Returns the ID string of the JVM default time zone, such as Europe/London.
 */
fun getDeviceTimeZone(): String {
    return TimeZone.getDefault().id
}

/**
 * Opens this app's system details page by addressing it as a package: URI; a failed start is
 * logged rather than thrown.
 */
fun goToAppSettings(context: Context) {
    try {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivity(intent)
    } catch (e: Exception) {
    
        Log.e("AlertsManager", "Failed to go to app settings", e)
    }
}


/**
 * Falls back to the CurrentLocation string when no geocoder exists, the lookup throws, no address
 * comes back, or the address has no locality.
 */
fun getReverseGeocodedName(context: Context, lat: Double, lon: Double): String {
    var locationName: String = context.getString(R.string.CurrentLocation)
    if (!Geocoder.isPresent()) return locationName
    
    var addressFragments: Address? = null
    try {
        val addresses: List<Address>? = Geocoder(context).getFromLocation(lat, lon, 1)
        addressFragments = addresses?.firstOrNull()
    } catch (_: Exception) {
    }
 
    addressFragments?.let { address -> 
        locationName = address.locality ?: locationName
    }
    
    return locationName
}


/**
 * Returns null unless ACCESS_FINE_LOCATION is granted; the lint suppression covers the provider
 * call, which is reached only after that check.
 */
@SuppressLint("MissingPermission")
private fun getLocation(activity: Activity): Location? {
    val locationPermissionCheck = ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    if (locationPermissionCheck != PackageManager.PERMISSION_GRANTED) return null
    val location = LocationRequest.getProvidersLocation(activity)
    return location
}
