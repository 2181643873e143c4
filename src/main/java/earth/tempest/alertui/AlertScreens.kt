/*
 * Two stateless Compose screens for alerts. They draw only what is passed in and send every tap or
 * toggle out through callbacks, so a switch changes only after the caller passes new data.
 * SwitchRow is the shared label-and-switch row used for the alert type, the current location and
 * each spot.
 */
package earth.tempest.alertui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import earth.tempest.alertui.model.Spot
import earth.tempest.alertui.model.TopLevelAlert

/**
 * First alerts screen: one row per alert type, opened with onAlertClick. When notifications are
 * not allowed, a notice with a way to the system settings comes first.
 */
@Composable
fun AlertsOverviewScreen(
    alerts: List<TopLevelAlert>,
    titleFor: (TopLevelAlert) -> String,
    notificationsAllowed: Boolean,
    onOpenNotificationSettings: () -> Unit,
    onAlertClick: (TopLevelAlert) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Added before the alert items, so the notice sits at the top.
        if (!notificationsAllowed) {
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Notifications are turned off, so no alerts can be shown.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        TextButton(onClick = onOpenNotificationSettings) {
                            Text("Open Settings")
                        }
                    }
                }
            }
        }
        // Each card opens its alert when tapped anywhere on it.
        items(alerts) { alert ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onAlertClick(alert) }
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = titleFor(alert), style = MaterialTheme.typography.titleMedium)
                    val status = if (alert.enabled) "On" else "Off"
                    // Gives 1 as "1 spot", 0 as "0 spots" and 3 as "3 spots", so a card reads like
                    // "On · 3 spots".
                    val spots = if (alert.spots.size == 1) "1 spot" else "${alert.spots.size} spots"
                    Text(text = "$status · $spots", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * One alert type: its on/off switch labelled toggleableVerb (when showEnabledSwitch, else its
 * message as a heading), the current-location row (when currentLocationName is not null), then
 * its spots, each with its own switch. Spot switches are usable only while the type is on. The
 * add-spot button shows when the type allows it.
 */
@Composable
fun AlertDetailScreen(
    alert: TopLevelAlert?,
    showEnabledSwitch: Boolean,
    currentLocationName: String?,
    locationPermissionGranted: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onCurrentLocationChange: (Boolean) -> Unit,
    onRequestLocationPermission: () -> Unit,
    onSpotEnabledChange: (Spot, Boolean) -> Unit,
    onSpotClick: (Spot) -> Unit,
    onAddSpot: () -> Unit
) {
    // A null alert shows only the loading text, and no list is built.
    if (alert == null) {
        Text(text = "Loading…", modifier = Modifier.padding(16.dp))
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // Either the switch or the message heading is shown, never both.
        if (showEnabledSwitch) {
            item {
                SwitchRow(
                    label = alert.toggleableVerb,
                    checked = alert.enabled,
                    enabled = true,
                    onCheckedChange = onEnabledChange
                )
                HorizontalDivider()
            }
        } else {
            item {
                Text(
                    text = alert.message,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
        }
        // When currentLocationName is null, this row and its divider are left out entirely.
        if (currentLocationName != null) {
            item {
                // Without permission, a prompt replaces the switch, so the location toggle cannot
                // be turned on.
                if (locationPermissionGranted) {
                    // Like the spot switches, this switch is disabled while the alert type is off.
                    SwitchRow(
                        label = currentLocationName,
                        checked = alert.currentLocationEnabled,
                        enabled = alert.enabled,
                        onCheckedChange = onCurrentLocationChange
                    )
                } else {
                    Column(modifier = Modifier.padding(vertical = 8.dp)) {
                        Text(text = currentLocationName, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            text = "Allow location access to get alerts where you are.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        TextButton(onClick = onRequestLocationPermission) {
                            Text("Allow Location")
                        }
                    }
                }
                HorizontalDivider()
            }
        }
        // The empty notice still comes before the add button.
        if (alert.spots.isEmpty()) {
            item {
                Text(
                    text = "No spots yet.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 12.dp)
                )
            }
        }
        // The switch reports its own toggles, and a tap elsewhere in the row calls onSpotClick.
        items(alert.spots) { spot ->
            SwitchRow(
                label = spot.name,
                checked = spot.enabled,
                enabled = alert.enabled,
                onCheckedChange = { onSpotEnabledChange(spot, it) },
                modifier = Modifier.clickable { onSpotClick(spot) }
            )
            HorizontalDivider()
        }
        // Placed last, after every spot.
        if (alert.canAddSpot) {
            item {
                Button(onClick = onAddSpot, modifier = Modifier.padding(top = 16.dp)) {
                    Text("Add Spot")
                }
            }
        }
    }
}

/**
 * The caller's modifier, such as clickable, comes first in the chain, so it covers the whole
 * padded row.
 */
@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 takes the free width, so long labels wrap and the switch stays at the end.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f)
        )
        // When enabled is false, the switch still shows its state but ignores taps.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
