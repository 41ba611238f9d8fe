/*
 * Keeps the agent's own package current. consider() checks an offer against the running build, the
 * retry count and the device conditions. It then downloads the APK to the cache, checks it against
 * a SHA-256 digest and commits it through a PackageInstaller session. Before committing, install()
 * records the target name and version code and any install restrictions it lifts in AgentState.
 * finishPending() acts only once that target code is set: it restores the restrictions, compares
 * the running version code with the target and clears the pending record. report() turns the same
 * state fields into a JSON status.
 */
package mdm.simplifyd.systems

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads, verifies and installs agent updates.
 *
 * The APK is installed through PackageInstaller as an update of our own package.
 */
class AgentUpdater(private val context: Context) {

    /**
     * Used with admin to read, clear and re-add user restrictions on behalf of the agent's admin
     * component.
     */
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = AdminReceiver.component(context)

    /** Completes a pending update: if we are running the target version, it succeeded. */
    fun finishPending(state: AgentState) {
        val target = state.updateTarget
        // A zero code means no install was recorded, so restrictions are left untouched and the
        // outcome fields keep their values.
        if (state.updateTargetCode == 0) return
        restoreRestrictions(state.updateLiftedRestrictions)
        // The running build's version code reaching or passing the target counts as success. For
        // example, a target of 19 while still on 18 is recorded as failed.
        if (BuildConfig.VERSION_CODE >= state.updateTargetCode) {
            Log.i("MdmAgent", "agent updated to ${BuildConfig.VERSION_NAME}")
            state.updateState = "updated"
            state.updateDetail = ""
            state.updateAttempts = 0
        } else {
            Log.w("MdmAgent", "agent update to $target did not take effect")
            state.updateState = "failed"
            state.updateDetail = "install did not take effect; still ${BuildConfig.VERSION_NAME}"
        }
        // Clearing after the outcome is written makes a repeated call return early at the
        // zero-code check.
        state.clearPendingUpdate()
    }

    /**
     * Steps run in a fixed order: validate the offer, check the attempt limit, check device
     * constraints, then download and install. An exception from any later step marks the update
     * failed and rolls back what install() set up.
     */
    fun consider(offer: JSONObject, state: AgentState) {
        val targetCode = offer.optInt("versionCode")
        val versionName = offer.optString("versionName")
        val url = offer.optString("url")
        val sha256 = offer.optString("sha256")
        // optInt yields 0 for a missing versionCode, so such offers fail the newer-than-running
        // check and are ignored.
        if (targetCode <= BuildConfig.VERSION_CODE || versionName.isEmpty() || url.isEmpty()
            || sha256.isEmpty()
        ) return

        // A different target resets retries exhausted by a failed one
        if (state.updateTarget != versionName && state.updateState == "failed") state.updateAttempts = 0
        // After three counted attempts at one target, further offers for it are dropped until a
        // different versionName arrives following a failure.
        if (state.updateAttempts >= MAX_UPDATE_ATTEMPTS) return

        val deferredReason = constraintFailure(offer)
        if (deferredReason != null) {
            Log.i("MdmAgent", "agent update to $versionName deferred: $deferredReason")
            return
        }

        // The name is keyed by version code, so a target of 19 downloads to agent-19.apk.
        val apk = File(context.cacheDir, "agent-$targetCode.apk")
        try {
            state.updateTarget = versionName
            state.updateState = "downloading"
            state.updateDetail = ""
            download(url, sha256, apk)
            install(versionName, targetCode, apk, state)
        } catch (e: Exception) {
            Log.w("MdmAgent", "agent update to $versionName failed: ${e.message}")
            state.updateState = "failed"
            state.updateDetail = e.message ?: "update failed"
            // install() counts its own attempt once it has recorded the pending target.
            if (state.updateTargetCode == 0) state.updateAttempts++
            restoreRestrictions(state.updateLiftedRestrictions)
            state.clearPendingUpdate()
            apk.delete()
        }
    }

    /**
     * Returns the first unmet condition, or null. With the battery at 15%, minBattery 20 and no
     * charger, the result is "battery 15% below 20%". A negative level or a charging device skips
     * that check. requireUnmetered defaults to true, so an offer must set it false to allow
     * metered links.
     */
    private fun constraintFailure(offer: JSONObject): String? {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val charging = bm.isCharging
        val minBattery = offer.optInt("minBattery", 0)
        if (level >= 0 && level < minBattery && !charging) return "battery $level% below $minBattery%"
        if (offer.optBoolean("requireCharging") && !charging) return "not charging"
        if (offer.optBoolean("requireUnmetered", true) && metered()) return "connection is metered"
        return null
    }

    private fun metered(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.isActiveNetworkMetered
    }

    /**
     * Only HTTP 200 is accepted. The digest is compared in hex without regard to case, and a
     * mismatched file is deleted before throwing.
     */
    private fun download(url: String, expectedSha256: String, target: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 120_000
        try {
            if (conn.responseCode != 200) throw IllegalStateException("download failed: HTTP ${conn.responseCode}")
            conn.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        if (!sha256(target).equals(expectedSha256, ignoreCase = true)) {
            target.delete()
            throw IllegalStateException("checksum mismatch")
        }
    }

    private fun install(versionName: String, versionCode: Int, apk: File, state: AgentState) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        val sessionId = installer.createSession(params)

        // Lift the install restrictions for the update itself; they are recorded in the state
        // first so they can be restored afterwards.
        val current = dpm.getUserRestrictions(admin)
        // Only restrictions currently set are recorded, so restoring later never adds one that was
        // absent before the update.
        val lifted = INSTALL_RESTRICTIONS.filter { current.getBoolean(it) }
        state.updateTarget = versionName
        state.updateTargetCode = versionCode
        state.updateLiftedRestrictions = lifted.joinToString(",")
        state.updateAttempts++
        state.updateState = "installing"
        state.updateDetail = ""

        try {
            for (restriction in lifted) dpm.clearUserRestriction(admin, restriction)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    session.fsync(out)
                }
                Log.i("MdmAgent", "committing agent update to $versionName")
                session.commit(noopIntentSender(sessionId))
            }
        } catch (e: Exception) {
            // Abandon errors are swallowed so the original exception reaches the caller.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        } finally {
            // The APK is deleted in every case. commit() hands the session off and its result
            // arrives later through the IntentSender.
            apk.delete()
        }
    }

    /**
     * Both the action suffix and the request code use the session id, so each session gets its own
     * PendingIntent. setPackage limits the broadcast to this package, and FLAG_MUTABLE lets the
     * installer add result extras.
     */
    private fun noopIntentSender(sessionId: Int): IntentSender {
        val intent = Intent(UPDATE_RESULT_ACTION + ".$sessionId").setPackage(context.packageName)
        return PendingIntent.getBroadcast(
            context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        ).intentSender
    }

    /**
     * An empty list splits to one blank entry, which is filtered out. Each re-add is tried on its
     * own, so one failure does not skip the rest.
     */
    private fun restoreRestrictions(csv: String) {
        csv.split(",").filter { it.isNotBlank() }.forEach {
            runCatching { dpm.addUserRestriction(admin, it) }
        }
    }

    companion object {
        const val UPDATE_RESULT_ACTION = "mdm.simplifyd.systems.AGENT_UPDATE_RESULT"

        @Throws(JSONException::class)
        fun report(state: AgentState): JSONObject? {
            if (state.updateState.isEmpty()) return null
            return JSONObject()
                .put("state", state.updateState)
                .put("target", state.updateTarget.ifEmpty { BuildConfig.VERSION_NAME })
                .put("detail", state.updateDetail)
        }
    }
}

/**
 * Counted per target by install(), or by consider() when a failure happens before install()
 * records the target.
 */
internal const val MAX_UPDATE_ATTEMPTS = 3
