/*
 * Stores the server URL and token from the admin extras, reports the stage, then returns the fully
 * managed mode in the result intent and finishes without a screen. Unlike AdminReceiver, it always
 * overwrites any stored URL.
 */
package mdm.simplifyd.systems

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

/** Android's GET_PROVISIONING_MODE step: the agent asks for a fully managed device. */
class ProvisioningModeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdminReceiver.storeAdminExtras(this, AdminReceiver.adminExtras(intent))
        Beacon.report(this, Beacon.STAGE_PROVISIONING_MODE)
        setResult(RESULT_OK, Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE))
        finish()
    }
}
