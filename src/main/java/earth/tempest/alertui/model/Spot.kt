package earth.tempest.alertui.model

/**
 * A spot inside an alert type. id is the spot's own id (the app's spot id) and calvaRixId the
 * wind alert set up for it, 0 when there is none.
 */
data class Spot(
    val id: Int,
    val calvaRixId: Int,
    val name: String,
    val enabled: Boolean
) {
    /** The same value as id, under the name the Java callers use. */
    val spotId: Int
        get() = id
}
