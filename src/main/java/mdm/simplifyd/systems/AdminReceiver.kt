/*
 * Handles the admin callbacks of device-owner provisioning. When provisioning completes, it keeps
 * the server URL and enrollment token from the provisioning admin extras, reports each stage to
 * Beacon, and schedules an immediate check-in. The companion's helpers are shared with
 * ProvisioningModeActivity, which stores the same extras earlier in the flow.
 */
package mdm.simplifyd.systems

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle

/** The agent's device admin: Android reports admin enabled and provisioning complete here. */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        Beacon.report(context, Beacon.STAGE_ADMIN_ENABLED)
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        // Only an empty URL is filled here, so a URL already stored, for example by
        // ProvisioningModeActivity, stays as it is.
        if (AgentState(context).serverUrl.isEmpty()) storeAdminExtras(context, adminExtras(intent))
        Beacon.report(context, Beacon.STAGE_PROVISIONING_COMPLETE)
        Checkin.scheduleNow(context)
    }

    companion object {
        fun component(context: Context) = ComponentName(context, AdminReceiver::class.java)

        @Suppress("DEPRECATION")
        fun adminExtras(intent: Intent): PersistableBundle? =
            intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)

        /** Stores the server URL (default: BuildConfig.DEFAULT_SERVER_URL) and enrollment token. */
        fun storeAdminExtras(context: Context, extras: PersistableBundle?) {
            val state = AgentState(context)
            // A missing bundle, a missing key and an empty value all fall back to the default URL,
            // while the token in those cases becomes "".
            state.serverUrl = extras?.getString("server_url").orEmpty().ifEmpty { BuildConfig.DEFAULT_SERVER_URL }
            state.enrollmentToken = extras?.getString("enrollment_token").orEmpty()
        }
    }
}
