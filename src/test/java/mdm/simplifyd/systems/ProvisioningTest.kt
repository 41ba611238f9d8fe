/*
 * Tests of the provisioning flow and of the manifest entries it depends on.
 * ProvisioningModeActivity and PolicyComplianceActivity are built with the intents the setup
 * wizard sends, then the admin-enabled and provisioning-complete broadcasts are delivered. The
 * tests check the returned mode and results, which extras end up in stored state and when, the
 * four beacons posted with the enrollment token, and the check-in work that ends up queued. A
 * further test checks the fallback server URL, and the last reads the admin receiver's metadata
 * and the activity that resolves the provisioning-mode action.
 */
package mdm.simplifyd.systems

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PersistableBundle
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

class ProvisioningTest : AgentTestBase() {

    /**
     * Each key is put only when its value is non-null, so a test can leave server_url out
     * entirely.
     */
    private fun extras(url: String?, token: String?) = PersistableBundle().apply {
        url?.let { putString("server_url", it) }
        token?.let { putString("enrollment_token", it) }
    }

    @Test
    fun provisioningStoresExtrasAnswersFullyManagedAndSchedulesCheckins() {
        // Clears the stored URL, so the value seen afterwards can only have come from the extras.
        state.serverUrl = ""
        val extras = extras(server.url, "enroll-1")
        val mode = Robolectric.buildActivity(ProvisioningModeActivity::class.java,
            Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get()
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(mode).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        assertEquals(server.url, state.serverUrl)
        assertEquals("enroll-1", state.enrollmentToken)
        val compliance = Robolectric.buildActivity(PolicyComplianceActivity::class.java,
            Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).resultCode)

        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        // Provisioning completes with different extras, which must not replace the values stored
        // at the provisioning-mode step.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras("http://other", "other")))
        // Beacons may arrive after the broadcasts return, so the test waits until all four have
        // been recorded.
        eventually { server.bodies("/api/v1/provisioning/beacon").size == 4 }
        assertEquals(setOf(Beacon.STAGE_PROVISIONING_MODE, Beacon.STAGE_POLICY_COMPLIANCE, Beacon.STAGE_ADMIN_ENABLED,
            Beacon.STAGE_PROVISIONING_COMPLETE), server.bodies("/api/v1/provisioning/beacon").map { it.getString("stage") }.toSet())
        // Every beacon, including those sent after the admin broadcasts, carries the enrollment
        // token from the first extras.
        assertTrue(server.bodies("/api/v1/provisioning/beacon").all { it.getString("enrollmentToken") == "enroll-1" })
        // Stored at the provisioning-mode step, so the later extras are not taken.
        assertEquals(server.url, state.serverUrl)
        // Exactly one immediate check-in is queued, and a single entry exists under "mdm-checkin".
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("mdm-checkin-now").get().single().state)
        assertEquals(1, wm.getWorkInfosForUniqueWork("mdm-checkin").get().size)
    }

    @Test
    fun provisioningCompleteStoresExtrasWithDefaultServerUrl() {
        state.serverUrl = ""
        // The extras have no server_url and an empty token, and the stored URL falls back to
        // BuildConfig.DEFAULT_SERVER_URL.
        AdminReceiver().onProfileProvisioningComplete(app, Intent()
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras(null, "")))
        assertEquals(BuildConfig.DEFAULT_SERVER_URL, state.serverUrl)
        assertEquals(1, wm.getWorkInfosForUniqueWork("mdm-checkin-now").get().size)
    }

    @Test
    fun manifestDeclaresTheAdminWithItsPolicies() {
        assertEquals("mdm.simplifyd.systems", app.packageName)
        val receiver = app.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        assertEquals(R.xml.device_admin, receiver.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
        val xml = app.resources.getXml(R.xml.device_admin)
        // Skips the document start and any other events up to the first start tag, which must be
        // the device-admin root.
        while (xml.next() != XmlPullParser.START_TAG) continue
        assertEquals("device-admin", xml.name)
        val screen = ComponentName(app, ProvisioningModeActivity::class.java)
        // ACTION_GET_PROVISIONING_MODE must resolve to ProvisioningModeActivity, or the setup
        // wizard could not ask the agent for its mode.
        assertEquals(screen, app.packageManager.resolveActivity(
            Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE), 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) })
    }
}
