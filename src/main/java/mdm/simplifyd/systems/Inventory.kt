/*
 * Builds a JSON snapshot of the device's OS build, memory, storage, encryption state and root
 * indicators. report writes the build fields unconditionally, then wraps each system-service or
 * filesystem read in its own runCatching, so a failed read just leaves that key out. Root checks
 * go through compromisedReasons, which looks at build tags and type, SU_PATHS and ROOT_PACKAGES;
 * report maps a non-empty result to compromised=true plus a reasons array.
 */
package mdm.simplifyd.systems

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/** Hardware and security snapshot of the device. */
object Inventory {

    fun report(context: Context) = JSONObject()
        .put("osVersion", Build.VERSION.RELEASE)
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .also { inv ->
            Build.VERSION.SECURITY_PATCH.takeIf { it.isNotEmpty() }?.let {
                // An empty patch string leaves the securityPatch key out rather than writing "".
                inv.put("securityPatch", it)
            }
            runCatching {
                val mem = ActivityManager.MemoryInfo()
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    .getMemoryInfo(mem)
                // Integer division truncates to whole megabytes, e.g. 3,221,225,472 bytes /
                // 1,048,576 = 3072.
                inv.put("totalRamMb", mem.totalMem / (1024 * 1024))
            }
            runCatching {
                inv.put("totalDiskMb",
                    StatFs(Environment.getDataDirectory().path).totalBytes / (1024 * 1024))
            }
            runCatching {
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // The status is compared numerically, so every code at or above
                // ENCRYPTION_STATUS_ACTIVE counts as encrypted.
                inv.put("encrypted",
                    dpm.storageEncryptionStatus >= DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
            }
            // Root indicators only: a lightweight detection, not a tamper guarantee.
            val compromised = compromisedReasons(context)
            inv.put("compromised", compromised.isNotEmpty())
            // compromisedReasons appears only when compromised is true.
            if (compromised.isNotEmpty()) inv.put("compromisedReasons", JSONArray(compromised))
        }

    /** Human-readable reasons the device looks rooted; empty when it does not. */
    private fun compromisedReasons(context: Context): List<String> {
        val reasons = mutableListOf<String>()
        if (Build.TAGS?.contains("test-keys") == true) reasons += "runs a build signed with test keys"
        if (Build.TYPE == "userdebug" || Build.TYPE == "eng") reasons += "runs a ${Build.TYPE} build"
        // A path whose existence check throws is treated as absent.
        if (SU_PATHS.any { runCatching { File(it).exists() }.getOrDefault(false) }) {
            reasons += "has an su binary"
        }
        val pm = context.packageManager
        // Only the first installed root manager in list order is reported, so this adds at most
        // one reason.
        ROOT_PACKAGES.firstOrNull { installed(pm, it) }?.let {
            reasons += "has the root manager $it installed"
        }
        return reasons
    }

    /**
     * Only NameNotFoundException means "not installed"; any other exception propagates to the
     * caller.
     */
    private fun installed(pm: PackageManager, pkg: String): Boolean = try {
        pm.getPackageInfo(pkg, 0); true
    } catch (e: PackageManager.NameNotFoundException) { false }
}

/** The usual locations of an su binary on a rooted device. */
private val SU_PATHS = listOf(
    "/system/bin/su",
    "/system/xbin/su",
    "/sbin/su",
    "/su/bin/su",
    "/system/sd/xbin/su",
    "/system/bin/failsafe/su",
    "/data/local/su",
    "/data/local/bin/su",
    "/data/local/xbin/su",
)

/** Package names of well-known root managers. */
private val ROOT_PACKAGES = listOf(
    "com.topjohnwu.magisk",
    "eu.chainfire.supersu",
    "com.noshufou.android.su",
    "com.koushikdutta.superuser",
    "me.phh.superuser",
    "com.kingroot.kinguser",
)
