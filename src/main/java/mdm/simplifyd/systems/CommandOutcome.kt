package mdm.simplifyd.systems

import org.json.JSONObject

/**
 * result holds command detail, such as an "error" message on failure.
 */
data class CommandOutcome(
    val ok: Boolean,
    val result: JSONObject = JSONObject(),
    /** True if state changed enough to want an immediate re-checkin. */
    val checkinAgain: Boolean = false,
)
