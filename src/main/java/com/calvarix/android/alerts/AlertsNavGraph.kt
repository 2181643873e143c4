/*
 * Declares the navigation graph of the alerts configuration as three composable destinations, each
 * wrapped in AlertsTheme. The screens read the fragment's alerts, permission flags and current
 * location name on each composition. Changes to the government alert are sent through the shared
 * view model and written into the fragment's list at once through updateAlert. A wind spot change
 * is written into the list only after the fragment's toggleAlert succeeds. Small helpers supply
 * titles, the user token, the activity-scoped view model and navigation to the favorites list.
 */
package com.calvarix.android.alerts

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.braravio.library.WFHelper
import com.calvarix.android.R
import com.calvarix.android.fragment.FavoriteListFragment
import com.calvarix.android.interfaces.IFragmentLoader
import com.calvarix.android.ui.theme.onPrimary
import com.calvarix.android.ui.theme.onSurface
import com.calvarix.android.ui.theme.primary
import com.calvarix.android.ui.theme.surface
import earth.tempest.alertui.AlertDetailScreen
import earth.tempest.alertui.AlertsOverviewScreen
import earth.tempest.alertui.model.TopLevelAlert
import kotlinx.coroutines.launch

/**
 * These type strings are also the route names, so navigate(it.alertType) lands on the composable
 * registered under the same string.
 */
private const val GOV_ALERTS = "gov_alerts"
private const val WIND_ALERTS = "wind_alerts"

/**
 * Routes of the alerts configuration: "alerts" lists the alert types, and each type opens the
 * route named like it, "gov_alerts" or "wind_alerts". The screens read the fragment's state and
 * act through it; government settings go through the activity's AlertsViewModel, and wind alerts
 * are switched with the fragment's toggleAlert.
 */
fun onCreateViewNavGraph(
    fragment: TopLevelAlertsConfigurationFragment,
    composeView: ComposeView,
    navController: NavHostController
): NavGraphBuilder.() -> Unit = {
    composable("alerts") {
        AlertsTheme {
            AlertsOverviewScreen(
                // Only types that have a route are listed.
                alerts = fragment.alerts.value.filter { it.alertType == GOV_ALERTS || it.alertType == WIND_ALERTS },
                titleFor = { alertTitle(composeView, it) },
                notificationsAllowed = fragment.notificationPermissionGranted.value,
                onOpenNotificationSettings = { goToAppSettings(composeView.context) },
                onAlertClick = { navController.navigate(it.alertType) }
            )
        }
    }

    composable(GOV_ALERTS) {
        AlertsTheme {
            // The list may hold no government entry; the detail screen then receives null.
            AlertDetailScreen(
                alert = fragment.alerts.value.firstOrNull { it.alertType == GOV_ALERTS },
                showEnabledSwitch = true,
                currentLocationName = fragment.currentLocation.value,
                locationPermissionGranted = fragment.locationPermissionGranted.value,
                onEnabledChange = { enabled ->
                    val alert = fragment.alerts.value.firstOrNull { it.alertType == GOV_ALERTS }
                    if (alert != null) {
                        // The token may be null and is passed on unchanged; nothing here waits for
                        // the server before the next line.
                        sharedAlertsViewModel(fragment).updateAlertSettings(userToken(composeView), alert, enabled)
                        // The local switch moves at once, whatever the request's outcome; a later
                        // fetch of the alerts can set it back.
                        updateAlert(fragment, GOV_ALERTS) { it.copy(enabled = enabled) }
                    }
                },
                // The fragment's own view model refreshes the alerts once the server has the change.
                onCurrentLocationChange = { enabled -> fragment.toggleCurrentLocationAlert(enabled) },
                onRequestLocationPermission = { fragment.requestLocationPermissionOrGoToSettings() },
                onSpotEnabledChange = { spot, enabled ->
                    sharedAlertsViewModel(fragment).updateAlertSettingForSpot(userToken(composeView), spot.id, GOV_ALERTS, enabled)
                    updateAlert(fragment, GOV_ALERTS) { alert ->
                        alert.copy(spots = alert.spots.map { if (it.id == spot.id) it.copy(enabled = enabled) else it })
                    }
                },
                onSpotClick = { spot -> AlertConfigurationActivity.start(composeView.context, spot.id, spot.name) },
                onAddSpot = { openFavorites(fragment) }
            )
        }
    }

    composable(WIND_ALERTS) {
        AlertsTheme {
            // Wind alerts have no overall switch or current-location option on this screen, so
            // those callbacks do nothing.
            AlertDetailScreen(
                alert = fragment.alerts.value.firstOrNull { it.alertType == WIND_ALERTS },
                showEnabledSwitch = false,
                currentLocationName = null,
                locationPermissionGranted = fragment.locationPermissionGranted.value,
                onEnabledChange = {},
                onCurrentLocationChange = {},
                onRequestLocationPermission = {},
                onSpotEnabledChange = { spot, enabled ->
                    // calvaRixId is the spot's wind alert; the switch moves once the server agrees.
                    fragment.lifecycleScope.launch {
                        // toggleAlert suspends until its reply arrives; running it in the
                        // fragment's lifecycleScope cancels it if the fragment is destroyed first.
                        val result = fragment.toggleAlert(spot.calvaRixId, enabled)
                        // On failure, nothing changes locally, so the switch stays where it was.
                        if (result.isSuccess) {
                            updateAlert(fragment, WIND_ALERTS) { alert ->
                                alert.copy(spots = alert.spots.map {
                                    // Entries are matched by calvaRixId, not by id: toggling the
                                    // spot whose calvaRixId is 42 changes only that entry and
                                    // copies the others as they are.
                                    if (it.calvaRixId == spot.calvaRixId) it.copy(enabled = enabled) else it
                                })
                            }
                        }
                    }
                },
                onSpotClick = { spot -> AlertConfigurationActivity.start(composeView.context, spot.id, spot.name) },
                onAddSpot = { openFavorites(fragment) }
            )
        }
    }
}

/**
 * A dark Material scheme built from the app colours, with background equal to surface; the Surface
 * fills the screen so no other background shows.
 */
@Composable
private fun AlertsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = primary,
            onPrimary = onPrimary,
            surface = surface,
            onSurface = onSurface,
            background = surface,
            onBackground = onSurface
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = surface) {
            content()
        }
    }
}

private fun alertTitle(composeView: ComposeView, alert: TopLevelAlert): String {
    // Every type other than government gets the wind title; the overview only passes these two
    // types.
    return if (alert.alertType == GOV_ALERTS) {
        composeView.context.getString(R.string.GovernmentAlerts)
    } else {
        composeView.context.getString(R.string.WindAlerts)
    }
}

private fun userToken(composeView: ComposeView): String? {
    // The result is nullable and callers pass it on as it is.
    return WFHelper.getInstance().getToken(composeView.context)
}

/**
 * The activity-scoped instance, the one the other alert screens share.
 */
private fun sharedAlertsViewModel(fragment: TopLevelAlertsConfigurationFragment): AlertsViewModel {
    // ViewModelProvider scoped to the activity returns the same instance on every call while the
    // activity lives, so these calls share state with other screens of that activity.
    return ViewModelProvider(fragment.requireActivity())[AlertsViewModel::class.java]
}

/**
 * Shows a change at once in the fragment's state; the next fetch replaces it with the server's.
 */
private fun updateAlert(
    fragment: TopLevelAlertsConfigurationFragment,
    alertType: String,
    change: (TopLevelAlert) -> TopLevelAlert
) {
    // A new list is assigned rather than entries changed in place, so the state holder sees a new
    // value. For [gov, wind] with type "wind_alerts", the result is [gov, change(wind)]; if no
    // entry matches, the contents stay the same.
    fragment.alerts.value = fragment.alerts.value.map { if (it.alertType == alertType) change(it) else it }
}

/**
 * Spots are added from a spot's report, which the favorites list opens.
 */
private fun openFavorites(fragment: TopLevelAlertsConfigurationFragment) {
    (fragment.activity as? IFragmentLoader)?.replaceFragment(FavoriteListFragment())
}
