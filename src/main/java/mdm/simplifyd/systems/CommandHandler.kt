/*
 * Maps a command type, matched case-insensitively, to device-policy or agent actions and returns a
 * CommandOutcome holding success, a JSON result and whether an immediate re-checkin is wanted.
 * Platform calls go through DevicePolicyManager with this app's admin component. Several branches
 * run inside guarded, which turns a thrown exception into a failed outcome carrying the message.
 * SELECTIVE_WIPE works through a package list one entry at a time, and SYNC_CONTENT hands the
 * payload to ContentSync.
 */
package mdm.simplifyd.systems

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import org.json.JSONObject

private const val DEFAULT_LOST_MESSAGE = "This device is lost. Please contact the administrator."

private const val ACTION_UNINSTALL_RESULT = "mdm.simplifyd.systems.UNINSTALL_RESULT"

/**
 * Executes descriptive command types against the platform.
 */
class CommandHandler(private val context: Context) {

    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = AdminReceiver.component(context)

    /**
     * The type is uppercased before matching, so "lock" and "LOCK" behave alike, while the
     * unknown-command error echoes the type as received. LOCK and WIPE call the manager directly,
     * so an exception there reaches the caller instead of becoming a failed outcome.
     */
    fun execute(type: String, payload: JSONObject = JSONObject()): CommandOutcome =
        when (type.uppercase()) {
            "LOCK" -> {
                dpm.lockNow()
                CommandOutcome(true)
            }
            "SYNC" -> CommandOutcome(true, checkinAgain = true)
            "WIPE" -> {
                dpm.wipeData(0)
                CommandOutcome(true)
            }
            "RESTART" -> guarded { dpm.reboot(admin) }
            "SELECTIVE_WIPE" -> selectiveWipe(payload)
            "LOST_MODE" -> guarded(checkinAgain = true) {
                // Applies the lost-mode lock message and locks the device immediately.
                val message = payload.optString("message", DEFAULT_LOST_MESSAGE)
                dpm.setDeviceOwnerLockScreenInfo(admin, message)
                dpm.lockNow()
            }
            "LOST_MODE_EXIT" -> guarded {
                dpm.setDeviceOwnerLockScreenInfo(admin, null)
            }
            "REMOTE_VIEW" -> runCatching {
                // getString throws when "url" is absent; runCatching turns that into a failed
                // outcome, while a missing "requestedBy" does not throw.
                RemoteConsentActivity.start(
                    context,
                    payload.getString("url"),
                    payload.optString("requestedBy"),
                )
            }.fold(
                onSuccess = { CommandOutcome(true) },
                onFailure = { CommandOutcome(false, JSONObject().put("error", it.message)) },
            )
            // Acknowledges the install as queued and asks for an immediate checkin.
            "INSTALL_APP" -> CommandOutcome(true, JSONObject().put("state", "queued"), checkinAgain = true)
            "SYNC_CONTENT" -> ContentSync(context).sync(payload, AgentState(context))
            else -> CommandOutcome(false, JSONObject().put("error", "unknown command: $type"))
        }

    /**
     * checkinAgain is only carried on success; a failed outcome always reports checkinAgain as
     * false.
     */
    private inline fun guarded(checkinAgain: Boolean = false, block: () -> Unit): CommandOutcome =
        runCatching { block() }.fold(
            onSuccess = { CommandOutcome(true, checkinAgain = checkinAgain) },
            onFailure = { CommandOutcome(false, JSONObject().put("error", it.message)) },
        )

    /**
     * A missing "packages" array fails the whole command before any package is touched.
     */
    private fun selectiveWipe(payload: JSONObject): CommandOutcome {
        val packages = payload.optJSONArray("packages")
            ?: return CommandOutcome(false, JSONObject().put("error", "packages array required"))
        val uninstall = payload.optBoolean("uninstall", false)
        val results = JSONObject()
        // One failing package sets ok to false but the loop continues, so with three packages and
        // one failure the result holds two success entries, one "failed: ..." entry and ok=false.
        var ok = true
        for (i in 0 until packages.length()) {
            val pkg = packages.getString(i)
            if (pkg == context.packageName) continue // never wipe ourselves
            runCatching {
                if (uninstall) {
                    // The uninstall block is lifted first so the uninstall request is not refused
                    // by policy.
                    dpm.setUninstallBlocked(admin, pkg, false)
                    // Drop the sync record for this package before uninstalling it.
                    AppSync(context).forget(pkg)
                    // Uninstall completes asynchronously and its outcome is broadcast to this
                    // package under ACTION_UNINSTALL_RESULT, so the recorded status only means the
                    // request was made.
                    context.packageManager.packageInstaller.uninstall(pkg,
                        PendingIntent.getBroadcast(
                            context, 0,
                            Intent(ACTION_UNINSTALL_RESULT).setPackage(context.packageName),
                            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ).intentSender)
                    results.put(pkg, "uninstall-requested")
                } else {
                    // The completion callback is ignored, so "data-cleared" is recorded when the
                    // request is issued, not when clearing finishes.
                    dpm.clearApplicationUserData(admin, pkg, context.mainExecutor) { _, _ -> }
                    results.put(pkg, "data-cleared")
                }
            }.onFailure {
                results.put(pkg, "failed: ${it.message}")
                ok = false
            }
        }
        return CommandOutcome(ok, results)
    }
}
