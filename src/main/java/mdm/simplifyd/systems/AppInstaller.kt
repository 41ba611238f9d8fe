/*
 * Installs an app package for the device-owner agent and then applies per-app policy to it.
 * install checks the spec and skips the download when the installed version already matches.
 * Otherwise it fetches the content into a cache file, commits it through a PackageInstaller
 * session and deletes the file. commit blocks the calling thread until a per-session broadcast
 * reports the result or the timeout passes, and install-blocking user restrictions are lifted only
 * while the session runs. finish then records the package, unsuspends it, sets uninstall blocking
 * and pushes managed configuration converted by toBundle.
 */
package mdm.simplifyd.systems

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.UserManager
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Installs and reconciles apps on the device. Restrictions loosen only for the duration of a
 * commit and the agent never replaces itself.
 */
class AppInstaller(private val context: Context) {

    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = AdminReceiver.component(context)

    /**
     * @param spec keys: packageId, version, contentId, checksum, installMode, managedConfig.
     * Blocks until the system finishes installing.
     */
    fun install(spec: JSONObject, state: AgentState) {
        // A missing key and an empty value both yield an empty string here, so either one throws
        // IllegalStateException.
        val packageId = spec.optString("packageId").ifEmpty { error("packageId and contentId required") }
        val contentId = spec.optString("contentId").ifEmpty { error("packageId and contentId required") }
        if (packageId == context.packageName) error("refusing to replace the agent")
        val version = spec.optString("version")
        // An empty version never counts as a match, so a spec without a version always downloads
        // and reinstalls.
        if (version.isNotEmpty() && installedVersion(context, packageId) == version) {
            // Already at the exact version: update only the settings that may have drifted.
            return finish(packageId, spec.optString("installMode") != "available",
                spec.optJSONObject("managedConfig"))
        }
        // There is one cache file per package id, and the finally below deletes it whether the
        // fetch or the commit succeeds or throws.
        val apk = File(context.cacheDir, "install-$packageId.apk")
        try {
            fetchContent(state, contentId, spec.optString("checksum"), apk)
            commit(packageId, apk)
        } finally {
            apk.delete()  // remove the package copy as soon as we're done
        }
        // forced is true for every installMode except exactly "available", including a missing
        // mode, so uninstall is blocked unless the spec asks otherwise.
        finish(packageId, spec.optString("installMode") != "available",
            spec.optJSONObject("managedConfig"))
    }

    private fun commit(packageId: String, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageId)
        val sessionId = installer.createSession(params)
        // Appending the session id gives each session its own action, so this receiver only sees
        // the result of its own commit.
        val action = "$ACTION_INSTALL_RESULT.$sessionId"

        // The install result arrives asynchronously through a broadcast for this session.
        var status = PackageInstaller.STATUS_FAILURE
        var message: String? = null
        val latch = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // If the intent lacks EXTRA_STATUS, the earlier value, STATUS_FAILURE, is kept.
                status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, status)
                message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                latch.countDown()
            }
        }
        // The receiver is registered before the session is committed, so the result cannot arrive
        // before anyone is listening. The PendingIntent below is also limited to this package.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Loosen restrictions for the duration of the commit; the finally restores every
        // restriction we touched even if the install throws.
        val saved = dpm.getUserRestrictions(admin)
        // Only restrictions that are currently set are toggled. If just DISALLOW_INSTALL_APPS is
        // set, only it is cleared and re-added, and unset ones stay unset.
        val loosened = INSTALL_RESTRICTIONS.filter { saved.getBoolean(it) }
        try {
            try {
                loosened.forEach { dpm.clearUserRestriction(admin, it) }
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                    val pending = PendingIntent.getBroadcast(context, sessionId,
                        Intent(action).setPackage(context.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                    session.commit(pending.intentSender)
                }
                // commit returns at once, and any first broadcast releases the latch. A
                // non-success status, such as a pending user action, therefore ends in the error
                // below.
                if (!latch.await(INSTALL_TIMEOUT_MINUTES, TimeUnit.MINUTES)) error("install timed out")
            } catch (e: Exception) {
                // runCatching keeps a failure to abandon the session from hiding the original
                // exception.
                runCatching { installer.abandonSession(sessionId) }
                throw e
            } finally {
                loosened.forEach { dpm.addUserRestriction(admin, it) }
            }
        } finally {
            // The receiver is unregistered on every path, after the restrictions have been
            // restored.
            context.unregisterReceiver(receiver)
        }
        if (status != PackageInstaller.STATUS_SUCCESS) {
            error("install failed: ${message ?: "status $status"}")
        }
    }

    private fun finish(packageId: String, forced: Boolean, config: JSONObject?) {
        AppSync(context).remember(packageId)
        // This also runs on the already-installed path, so a previously suspended package becomes
        // usable again.
        dpm.setPackagesSuspended(admin, arrayOf(packageId), false)
        dpm.setUninstallBlocked(admin, packageId, forced)
        // A null or empty config leaves existing application restrictions as they are rather than
        // clearing them.
        if (config != null && config.length() > 0) {
            dpm.setApplicationRestrictions(admin, packageId, toBundle(config))
        }
    }
}

internal const val ACTION_INSTALL_RESULT = "mdm.simplifyd.systems.INSTALL_RESULT"

/** Restrictions that block installs; cleared for the commit and restored afterwards. */
internal val INSTALL_RESTRICTIONS = listOf(
    UserManager.DISALLOW_INSTALL_APPS,
    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY,
)

internal const val INSTALL_TIMEOUT_MINUTES = 5L

/**
 * Converts JSON to a Bundle recursively. For example, {"a":1,"b":[{"c":true}]} yields int a and a
 * Bundle array b holding one Bundle with boolean c.
 */
fun toBundle(json: JSONObject): Bundle {
    val out = Bundle()
    for (key in json.keys()) {
        // A JSON null falls to the else branch and becomes the string "null".
        when (val v = json.get(key)) {
            is Boolean -> out.putBoolean(key, v)
            is Int -> out.putInt(key, v)
            is Long -> out.putLong(key, v)
            is Number -> out.putDouble(key, v.toDouble())
            is JSONObject -> out.putBundle(key, toBundle(v))
            is JSONArray -> {
                // The array kind is chosen from the first element alone. If it is an object, later
                // non-object elements become empty Bundles; otherwise every element becomes a
                // string, so [1,2] gives ["1","2"].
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
