/*
 * Reports the policy-compliance stage to Beacon and immediately finishes with RESULT_OK, so
 * provisioning continues without showing any screen.
 */
package mdm.simplifyd.systems

import android.app.Activity
import android.os.Bundle

/** Android's ADMIN_POLICY_COMPLIANCE step: the agent has nothing to ask, so it answers OK. */
class PolicyComplianceActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Beacon.report(this, Beacon.STAGE_POLICY_COMPLIANCE)
        setResult(RESULT_OK)
        finish()
    }
}
