/*
 * A fragment that hosts a Compose navigation graph for alert settings and exposes Compose state
 * for the alert list, the location name and the two permission flags. Permission checks in
 * onCreate, onResume and the request callbacks set those flags. onViewCreated wires
 * AlertsViewModel so that fetched alerts flow into the alerts state. Location-based work such as
 * the location name and the current-location alert only proceeds once locationPermissionGranted is
 * true, because getLatLon returns null otherwise. toggleAlert turns the handler-based
 * RequestManager call into a suspend function.
 */
package com.calvarix.android.alerts

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.braravio.library.WFHelper
import com.calvarix.android.LocationRequest
import com.calvarix.android.R
import com.calvarix.android.CalvaRixApplication
import com.calvarix.android.data.Alert
import com.calvarix.android.fragment.PermissionRequestFragment
import com.calvarix.android.interfaces.PermissionResultListener
import com.calvarix.android.request.RequestManager
import earth.tempest.alertui.model.TopLevelAlert
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

class TopLevelAlertsConfigurationFragment : PermissionRequestFragment() {
    /**
     * Resolved on first access, which must happen while the fragment is attached because
     * requireContext throws otherwise. In the shown code, the first read is in onViewCreated.
     */
    private val userToken: String by lazy {
        WFHelper.getInstance().getToken(requireContext())
    }

    /**
     * Each of these is Compose snapshot state, so writes here recompose whatever reads them inside
     * the hosted navigation graph.
     */
    val alerts = mutableStateOf(listOf<TopLevelAlert>())
    /**
     * Placeholder text shown until setLocationName replaces it with a reverse-geocoded name.
     */
    val currentLocation = mutableStateOf("Current Location")
    val locationPermissionGranted = mutableStateOf(false)
    val notificationPermissionGranted = mutableStateOf(false)

    /**
     * Stays empty until the coroutine launched in onViewCreated returns from getAllAlerts.
     */
    private var allAlerts: List<Alert> = listOf()

    /**
     * Assigned in onViewCreated, so toggleCurrentLocationAlert called before then would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var alertsViewModel: AlertsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission is asked for at creation when it is missing, but
        // requestNotificationPermission only prompts on API 33 and above.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermission()
        }
    }

    override fun onResume() {
        super.onResume()

        // Both checks rerun on every resume, so a grant made in system settings is picked up on
        // return. The checks only ever set the flags to true here, never back to false.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            locationPermissionGranted.value = true
            setLocationName()
        }

        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionGranted.value = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The result of super.onCreateView is discarded, and the ComposeView becomes the
        // fragment's whole view.
        val composeView = ComposeView(requireContext())
        composeView.apply {
            setContent {
                val navController = rememberNavController()
                val alertConfigNavGraph = onCreateViewNavGraph(this@TopLevelAlertsConfigurationFragment, this@apply, navController)

                // Keep the action bar title in sync with the current screen
                navController.addOnDestinationChangedListener { _, destination, _ ->
                    when (destination.route) {
                        "alerts" -> actionBarHolder?.title?.setText(R.string.Notifications)
                        "gov_alerts" -> actionBarHolder?.title?.setText(R.string.GovernmentAlerts)
                        "wind_alerts" -> actionBarHolder?.title?.setText(R.string.WindAlerts)
                    }
                }
                // Starting at the "alerts" route matches the Notifications title that
                // onViewCreated sets before any destination change fires.
                NavHost(
                    navController = navController,
                    startDestination = "alerts",
                    builder = alertConfigNavGraph)
            }
        }
        return composeView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every access is null-safe, so with no actionBarHolder the fragment still shows but
        // leaves the action bar untouched.
        actionBarHolder?.btnLeftText?.visibility = View.GONE
        actionBarHolder?.btnMenu?.visibility = View.VISIBLE
        actionBarHolder?.fillerView?.visibility = View.INVISIBLE
        actionBarHolder?.btnRightText?.visibility = View.GONE
        actionBarHolder?.searchBar?.visibility = View.INVISIBLE
        actionBarHolder?.btnLocation?.visibility = View.GONE
        actionBarHolder?.refresh?.visibility = View.GONE
        actionBarHolder?.title?.text = getString(R.string.Notifications)
        actionBarHolder?.title?.visibility = View.VISIBLE
        // create an instance of the
        // ViewModel Factory
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        // creating the view model
        // using the view model factory
        alertsViewModel = ViewModelProvider(this, factory).get(AlertsViewModel::class.java)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed. Each
        // emitted list is copied into the Compose alerts state.
        alertsViewModel.alerts.observe(viewLifecycleOwner) {
            this@TopLevelAlertsConfigurationFragment.alerts.value = it
        }
        // The fetch is started after the observer is attached, so its result is delivered to the
        // Compose state.
        alertsViewModel.fetchAlerts(userToken)

        lifecycleScope.launch {
            allAlerts = getAllAlerts()
        }
    }

    /**
     * The coroutine stays suspended until something resumes the continuation, and only the handler
     * built below holds it. The result therefore depends entirely on how that handler completes.
     */
    suspend fun toggleAlert(alertId: Int, enabled: Boolean): Result<Unit> = suspendCoroutine<Result<Unit>> { continuation ->
        val requestManager = RequestManager.getInstance(context)

        // The handler is bound to the main looper, so whatever it receives is processed on the
        // main thread.
        val locationUpdateHandler = ToggleAlertHandler(continuation, Looper.getMainLooper())

        requestManager.changeAlertStatus(alertId, enabled, locationUpdateHandler)
    }

    /**
     * When neither the GPS nor the network provider is on, the user is sent to system location
     * settings instead of being asked for the permission. Granting then happens on a later call or
     * is picked up in onResume.
     */
    fun requestLocationPermissionOrGoToSettings() {
        val context = requireContext()
        if (!isLocationEnabled(context)) {
            goToLocationSettings()
            return
        }
        requestPermission(object: PermissionResultListener {
            override fun onPermissionAllowed() {
                locationPermissionGranted.value = true
                setLocationName()
            }
            override fun onPermissionDenied() {
                locationPermissionGranted.value = false
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33, so no request is made on older versions and
        // the flag stays false.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermission(object: PermissionResultListener {
                override fun onPermissionAllowed() {
                    notificationPermissionGranted.value = true
                }
                override fun onPermissionDenied() {
                    notificationPermissionGranted.value = false
                }
            }, Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Returns silently when no location is available. Reverse geocoding runs on the IO dispatcher,
     * and the name is written back on the Main dispatcher.
     */
    private fun setLocationName() {
        // get lat lon
        val latLon = getLatLon() ?: return
        // set location name
        lifecycleScope.launch(Dispatchers.IO) {
            val name = getReverseGeocodedName(requireContext(), latLon.latitude, latLon.longitude)
            withContext(Dispatchers.Main) {
                currentLocation.value = name
            }
        }
    }

    private fun getLatLon(): Location? {
        // This gate relies on the cached flag rather than a fresh permission check, so the flag
        // must already be set by onResume or a request callback.
        return if (locationPermissionGranted.value) {
            LocationRequest.getProvidersLocation(activity)
        } else {
            null
        }
    }

    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false
        // Any exception is logged, and the affected provider counts as disabled. For example, GPS
        // off with network on still returns true.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
            Log.e("AlertConfiguration", "Error checking location services", ex)
        }
        return gpsEnabled || networkEnabled
    }

    private fun goToLocationSettings() {
        // If no activity can handle the settings intent, the error is only logged, and the user
        // stays on this screen.
        try {
            val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("AlertConfiguration", "Error opening location settings", e)
        }
    }

    fun toggleCurrentLocationAlert(enabled: Boolean) {
        // Disabling needs no location. Enabling needs a location from getLatLon and otherwise
        // returns without updating anything.
        if (!enabled) {
            alertsViewModel.updateAlertSettingsForCurrentLocation(userToken, enabled = false)
        } else {
            val latLon = getLatLon() ?: return
            // The uuid and time zone are read on the calling thread before the IO coroutine
            // starts. Only the geocoding and the view-model update run in the background.
            val uuid = CalvaRixApplication.getUuid(requireContext())
            val deviceTimeZone = getDeviceTimeZone()
            lifecycleScope.launch(Dispatchers.IO) {
                val alertName = getReverseGeocodedName(requireContext(), latLon.latitude, latLon.longitude)
                alertsViewModel.updateAlertSettingsForCurrentLocation(userToken, alertName, uuid, latLon.latitude, latLon.longitude, deviceTimeZone, true)
            }
        }
    }
}
