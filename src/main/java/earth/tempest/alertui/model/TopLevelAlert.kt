package earth.tempest.alertui.model

/**
 * One alert type as the alert screens show it. message heads the type's screen and toggleableVerb
 * labels its on/off switch; canAddSpot tells whether the user may add spots to it.
 */
data class TopLevelAlert(
    val canAddSpot: Boolean,
    val alertType: String,
    val spots: List<Spot>,
    val message: String,
    val toggleableVerb: String,
    val enabled: Boolean,
    val currentLocationEnabled: Boolean
)
