/*
 * Tests of policy enforcement through check-ins and through NetworkProfiles and PolicyEnforcer
 * directly. A policy arrives in a check-in response as a hash plus controls. The tests check that
 * a new hash applies camera, screen lock, restrictions, Wi-Fi networks and CA certificates, and
 * that the next report sends the applied hash and findings. A later hash without a network or
 * certificate removes it again, and an unchanged hash only reconciles the app allowlist, always-on
 * VPN and kiosk. The Wi-Fi and user restriction checks read the real managers through their
 * shadows.
 */
package mdm.simplifyd.systems

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.wifi.WifiManager
import android.os.UserManager
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * WifiManager.configuredNetworks is deprecated, which the ssids helper uses.
 */
@Suppress("DEPRECATION")
class PolicyTest : AgentTestBase() {
    /**
     * The certificate travels as Base64 without line breaks, and the tests compare the decoded
     * bytes with "ca-bytes".
     */
    private val cert = Base64.encodeToString("ca-bytes".toByteArray(), Base64.NO_WRAP)

    private fun policy(hash: String, controls: JSONObject) =
        JSONObject().put("policy", JSONObject().put("hash", hash).put("controls", controls))

    /**
     * wifi decides whether the one personal network "Office" is included, so two policies can
     * differ only in that network.
     */
    private fun controls(wifi: Boolean) = JSONObject()
        .put("disableCamera", true)
        .put("disableAdb", true)
        .put("screenLock", JSONObject().put("maxInactivityMinutes", 5))
        .put("certificates", JSONArray().put(JSONObject().put("name", "root").put("content", cert)))
        .put("network", JSONObject().put("blockTethering", true).put("wifiNetworks", JSONArray().apply {
            if (wifi) put(JSONObject().put("ssid", "Office").put("security", "personal").put("passphrase", "secret pass"))
        }))

    /**
     * Installs a package into the shadow PackageManager so that allowlist, VPN and kiosk checks
     * can find it.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

    /**
     * SSIDs as WifiManager stores them, wrapped in double quotes.
     */
    private val ssids get() = app.getSystemService(WifiManager::class.java).configuredNetworks.map { it.SSID }

    @Test
    fun newPolicyIsAppliedAndItsFindingsSentNext() {
        enroll()
        // The two responses are used in order: h1 for the first check-in, then h2 without the
        // Wi-Fi network and with an empty certificate list.
        server.answerCheckins(policy("h1", controls(wifi = true)), policy("h2", controls(wifi = false).put("certificates", JSONArray())))
        checkin()
        assertEquals("h1", state.policyHash)
        assertTrue(dpm.getCameraDisabled(admin))
        // maxInactivityMinutes 5 becomes 5 × 60_000 = 300_000 ms.
        assertEquals(300_000, dpm.getMaximumTimeToLock(admin))
        val restrictions = app.getSystemService(UserManager::class.java).userRestrictions
        assertTrue(restrictions.getBoolean(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertTrue(restrictions.getBoolean(UserManager.DISALLOW_CONFIG_TETHERING))
        // Factory reset is disallowed although the controls do not name it.
        assertTrue(restrictions.getBoolean(UserManager.DISALLOW_FACTORY_RESET))
        assertEquals(listOf("\"Office\""), ssids)
        assertEquals("ca-bytes", String(dpm.getInstalledCaCerts(admin).single()))

        checkin()
        val sent = server.checkins()[1]
        // The second report carries the hash applied by the first check-in along with its
        // findings, before h2 is applied.
        assertEquals("h1", sent.getString("policyHash"))
        assertEquals("FRP_NOT_CONFIGURED", sent.getJSONArray("policyFindings").getJSONObject(0).getString("code"))
        // h2 dropped the network and the certificate.
        assertEquals("h2", state.policyHash)
        // Applying h2 removes the network and the certificate that h1 had added.
        assertEquals(emptyList<String>(), ssids)
        assertTrue(dpm.getInstalledCaCerts(admin).isEmpty())
    }

    @Test
    fun enterpriseNetworkNamingACaThatTheProfileLacksIsNotAdded() {
        val eap = JSONObject().put("identity", "sam").put("password", "pw").put("caCertificate", "missing")
        val findings = NetworkProfiles(app).apply(JSONObject().put("network", JSONObject().put("wifiNetworks",
            JSONArray().put(JSONObject().put("ssid", "Corp").put("security", "enterprise").put("eap", eap)))))
        // The EAP config names a CA certificate that the profile does not carry, so the network
        // yields a WIFI_NETWORK finding and is not added.
        assertEquals("WIFI_NETWORK", findings.single().getString("code"))
        assertTrue(ssids.isEmpty())
    }

    @Test
    fun notDeviceOwnerEnforcesNothing() {
        // Only the device token is set here, unlike the other tests' enroll(). The enforcer then
        // records NOT_DEVICE_OWNER as its sole finding and applies no restriction or network.
        state.deviceToken = "device-token"
        server.answerCheckins(policy("h1", controls(wifi = true)))
        checkin()
        val findings = PolicyEnforcer(app).lastFindings()
        assertEquals(1, findings.length())
        assertEquals("NOT_DEVICE_OWNER", findings.getJSONObject(0).getString("code"))
        assertTrue(app.getSystemService(UserManager::class.java).userRestrictions.isEmpty)
        assertTrue(ssids.isEmpty())
    }

    @Test
    fun unchangedPolicyReconcilesTheAllowlist() {
        enroll()
        install("com.example.notes")
        val allowlist = controls(wifi = false).put("appAllowlist", JSONArray().put("com.example.notes"))
        // Both responses carry the same hash h1, so the second check-in takes the unchanged-policy
        // path.
        server.answerCheckins(policy("h1", allowlist), policy("h1", allowlist))
        checkin()
        assertFalse(dpm.isPackageSuspended(admin, "com.example.notes"))
        install("com.example.game")
        // Re-enables the camera by hand, so a full reapply would be visible as the camera becoming
        // disabled again.
        dpm.setCameraDisabled(admin, false)
        checkin()
        // The newly installed package, absent from the allowlist, is suspended on reconcile while
        // the listed one stays unsuspended.
        assertTrue(dpm.isPackageSuspended(admin, "com.example.game"))
        assertFalse(dpm.isPackageSuspended(admin, "com.example.notes"))
        // Reconcile re-checks only its part: other controls are not applied again.
        assertFalse(dpm.getCameraDisabled(admin))
    }

    @Test
    fun reconcileSetsTheVpnAndKioskOnceTheirAppIsInstalled() {
        enroll()
        val controls = JSONObject()
            .put("network", JSONObject().put("alwaysOnVpn", JSONObject().put("package", "com.example.notes")))
            .put("kiosk", JSONObject().put("mode", "single").put("app", "com.example.notes"))
        server.answerCheckins(policy("h1", controls), policy("h1", controls))
        // A lambda, so each call reads the findings stored at that moment.
        val codes = { PolicyEnforcer(app).lastFindings().let { f -> (0 until f.length()).map { f.getJSONObject(it).getString("code") } } }
        checkin()
        // Before the app exists, both the VPN and the kiosk are reported as findings instead of
        // being set.
        assertTrue(codes().containsAll(listOf("ALWAYS_ON_VPN", "KIOSK")))

        install("com.example.notes")
        val launcher = ComponentName("com.example.notes", "com.example.notes.MainActivity")
        addLauncher(app, launcher)
        checkin()
        assertEquals("com.example.notes", dpm.getAlwaysOnVpnPackage(admin))
        // The lock task list holds the kiosk app followed by the agent itself.
        assertEquals(listOf("com.example.notes", app.packageName), dpm.getLockTaskPackages(admin).toList())
        // Entering the kiosk starts the registered launcher activity of the kiosk app.
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        assertFalse(codes().any { it == "ALWAYS_ON_VPN" || it == "KIOSK" })
    }
}
