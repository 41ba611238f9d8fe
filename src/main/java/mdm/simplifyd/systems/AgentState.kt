/*
 * Keeps the agent's settings and progress as key-value pairs in the private "mdm_agent"
 * preferences file, with one key per delegated property name. Renaming a property therefore
 * changes the key it reads. Every instance reads the file afresh, so callers may create a new
 * AgentState wherever they need one. The update fields together form a pending-install record plus
 * an outcome.
 */
package mdm.simplifyd.systems

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The agent's persisted state, kept in SharedPreferences under each property's name and written
 * at once (commit), so it survives a new instance and a new process. Strings default to "" and
 * numbers to 0.
 */
class AgentState(context: Context) {

    private val prefs = context.getSharedPreferences("mdm_agent", Context.MODE_PRIVATE)

    var serverUrl by Text
    var enrollmentToken by Text
    var deviceToken by Text
    var deviceId by Text
    /** True once a device token is stored. */
    val enrolled: Boolean get() = deviceToken.isNotEmpty()
    var pushToken by Text
    var fcmProjectId by Text
    var fcmApplicationId by Text
    var fcmApiKey by Text
    var policyHash by Text
    /** JSON text of the applied policy controls. */
    var policyControls by Text
    /**
     * Stored under its own key and written only through setPreciseLocation, so it reads false
     * until that is called.
     */
    val preciseLocation: Boolean get() = prefs.getBoolean("preciseLocation", false)
    var integrityToken by Text
    var updateTarget by Text
    var updateTargetCode by Number
    var updateLiftedRestrictions by Text
    var updateAttempts by Number
    var updateState by Text
    var updateDetail by Text

    fun setPreciseLocation(precise: Boolean) {
        prefs.edit().putBoolean("preciseLocation", precise).commit()
    }

    fun clearEnrollmentToken() {
        // The key matches the property name enrollmentToken, so afterwards the getter returns ""
        // again.
        prefs.edit().remove("enrollmentToken").commit()
    }

    /**
     * Ends the pending install record that finishPending looks for; the last target tried,
     * attempts, state and detail stay.
     */
    fun clearPendingUpdate() {
        // Afterwards updateTargetCode reads 0 and updateLiftedRestrictions reads "", the defaults
        // of the Number and Text delegates.
        prefs.edit()
            .remove("updateTargetCode")
            .remove("updateLiftedRestrictions")
            .commit()
    }

    /**
     * Delegate for string properties: the nullable result of getString is turned into "", so these
     * getters never return null.
     */
    private object Text : ReadWriteProperty<AgentState, String> {
        override fun getValue(thisRef: AgentState, property: KProperty<*>): String =
            thisRef.prefs.getString(property.name, "") ?: ""

        override fun setValue(thisRef: AgentState, property: KProperty<*>, value: String) {
            thisRef.prefs.edit().putString(property.name, value).commit()
        }
    }

    /**
     * Int delegate. Like Text it writes with commit, which is synchronous, so a value set through
     * one instance is read by the next.
     */
    private object Number : ReadWriteProperty<AgentState, Int> {
        override fun getValue(thisRef: AgentState, property: KProperty<*>): Int =
            thisRef.prefs.getInt(property.name, 0)

        override fun setValue(thisRef: AgentState, property: KProperty<*>, value: Int) {
            thisRef.prefs.edit().putInt(property.name, value).commit()
        }
    }
}
