@file:JvmName("AppInstallerKt")

package mdm.simplifyd.systems

import android.os.Bundle
import android.os.UserManager
import org.json.JSONArray
import org.json.JSONObject

internal const val ACTION_INSTALL_RESULT = "mdm.simplifyd.systems.INSTALL_RESULT"

/** Restrictions that block installs; cleared for the commit and restored afterwards. */
internal val INSTALL_RESTRICTIONS = listOf(
    UserManager.DISALLOW_INSTALL_APPS,
    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY,
)

internal const val INSTALL_TIMEOUT_MINUTES = 5L

fun toBundle(json: JSONObject): Bundle {
    val out = Bundle()
    for (key in json.keys()) {
        // Int and Long are matched before Number, so only other numeric types become doubles.
        when (val v = json.get(key)) {
            is Boolean -> out.putBoolean(key, v)
            is Int -> out.putInt(key, v)
            is Long -> out.putLong(key, v)
            is Number -> out.putDouble(key, v.toDouble())
            is JSONObject -> out.putBundle(key, toBundle(v))
            is JSONArray -> {
                // The first element decides the array type; later non-object elements become empty
                // bundles.
                if (v.length() > 0 && v.opt(0) is JSONObject) {
                    out.putParcelableArray(key, Array(v.length()) {
                        toBundle(v.optJSONObject(it) ?: JSONObject())
                    })
                } else {
                    out.putStringArray(key, Array(v.length()) { i -> v.optString(i) })
                }
            }
            else -> out.putString(key, v.toString())
        }
    }
    return out
}
