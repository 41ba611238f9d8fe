package mdm.simplifyd.systems

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64
import android.util.Log
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies the managed Wi-Fi networks, enterprise (EAP) connections, and trusted CAs from
 * a device's effective profile.
 *
 * Each network carries a content hash so it is (re)applied when it changes and torn down
 * when it leaves scope.
 */
class NetworkProfiles(private val context: Context) {
  private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
  private val admin = AdminReceiver.component(context)
  private val prefs = context.getSharedPreferences(NETWORK_PREFS, Context.MODE_PRIVATE)
  @Suppress("DEPRECATION")
  private val wifi =
    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

  /**
   * Certificates are parsed once and shared, so an enterprise network gets the same CA content
   * that this pass installs. A missing section counts as empty, which removes everything applied
   * before.
   */
  fun apply(controls: JSONObject): List<JSONObject> {
    val findings = mutableListOf<JSONObject>()
    val caCerts = certificates(controls.optJSONArray("certificates"))
    applyCertificates(caCerts, findings)
    applyNetworks(controls.optJSONObject("network")?.optJSONArray("wifiNetworks"),
      caCerts, findings)
    return findings
  }

  /** The managed CA certificates, by store name, that this profile wants installed. */
  private fun certificates(array: JSONArray?): Map<String, String> =
    (0 until (array?.length() ?: 0))
      .mapNotNull { array?.optJSONObject(it) }
      .map { it.optString("name") to it.optString("content") }
      .filter { it.first.isNotEmpty() && it.second.isNotEmpty() }
      .toMap()

  /** Installs the wanted CAs and removes installed ones that left scope. */
  private fun applyCertificates(wanted: Map<String, String>, findings: MutableList<JSONObject>) {
    // The installed CAs are tracked by their Base64 content, not by name. Renaming a certificate
    // doesn't reinstall it, and identical content under two names is installed once.
    val installed = prefs.getStringSet(KEY_CA_CERTS, emptySet()) ?: emptySet()
    val wantedSet = wanted.values.toSet()
    val kept = linkedSetOf<String>()
    for ((name, content) in wanted) {
      if (content in installed) {
        kept.add(content)
        continue
      }
      try {
        // check turns a false return into an IllegalStateException, so a refusal produces the same
        // finding as a bad Base64 string.
        check(dpm.installCaCert(admin, Base64.decode(content, Base64.DEFAULT))) {
          "the device refused it"
        }
        kept.add(content)
      } catch (error: Exception) {
        // A failed install stays out of the kept set, so it is tried again on the next apply.
        findings.add(
          finding("CA_CERTIFICATE", "Certificate $name couldn't be installed: ${error.message}")
        )
      }
    }
    // Certificates installed earlier that are no longer in scope are uninstalled; one that
    // can't be removed is kept so the removal is retried.
    (installed - wantedSet).forEach { content ->
      val failed = runCatching {
        dpm.uninstallCaCert(admin, Base64.decode(content, Base64.DEFAULT))
      }.isFailure
      if (failed) kept.add(content) // still present; retry next time
    }
    // This replaces the stored set: CAs that are wanted and installed, plus those whose removal
    // failed.
    prefs.edit().putStringSet(KEY_CA_CERTS, kept).apply()
  }

  private fun applyNetworks(
    wanted: JSONArray?,
    certificates: Map<String, String>,
    findings: MutableList<JSONObject>,
  ) {
    // The stored object maps each SSID to {id, hash}. Unreadable prefs count as nothing stored, so
    // no earlier network is removed on this pass.
    val stored = runCatching { JSONObject(prefs.getString(KEY_WIFI, "{}")!!) }.getOrElse { JSONObject() }
    val kept = JSONObject()
    for (index in 0 until (wanted?.length() ?: 0)) {
      val network = wanted?.optJSONObject(index) ?: continue
      val ssid = network.optString("ssid")
      // The CA is folded into the hash so editing its certificate re-applies the network.
      val caName = network.optJSONObject("eap")?.optString("caCertificate").orEmpty()
      val ca = certificates[caName].orEmpty()
      val hash = (network.toString() + ca).hashCode().toString()
      // Networks are keyed by SSID. A later entry with the same SSID replaces the earlier one, which
      // is skipped.
      if ((index + 1 until (wanted?.length() ?: 0)).any { wanted?.optJSONObject(it)?.optString("ssid") == ssid }) continue
      val existing = stored.optJSONObject(ssid)
      if (existing != null && existing.optString("hash") == hash) {
        kept.put(ssid, existing)
        continue
      }
      // The old configuration is dropped before the changed one is added, so the stored id is
      // always the newest.
      existing?.let { wifi.removeNetwork(it.optInt("id")) }
      val networkId =
        try {
          // addNetwork returns -1 on failure, and an exception is mapped to -1 too, including a
          // malformed CA from enterprise() and a CA name that the profile's certificates lack.
          check(ca.isNotEmpty() || caName.isEmpty()) { "CA certificate $caName not in the profile" }
          wifi.addNetwork(configuration(network, ca))
        } catch (error: Exception) {
          Log.w("MdmAgent", "wifi $ssid: ${error.message}")
          -1
        }
      if (networkId == -1) {
        findings.add(finding("WIFI_NETWORK", "Wi-Fi network $ssid couldn't be added."))
        // A network that isn't added is not recorded, so it is added again on the next apply.
        continue
      }
      // Auto-connect is on unless the profile turns it off.
      if (network.optBoolean("autoConnect", true)) {
        // false enables the network without forcing a connection to it now.
        wifi.enableNetwork(networkId, false)
      } else {
        wifi.disableNetwork(networkId)
      }
      kept.put(ssid, JSONObject().put("id", networkId).put("hash", hash))
    }
    // Removes managed networks that left scope since the last apply.
    stored.keys().forEach { ssid ->
      if (!kept.has(ssid)) wifi.removeNetwork(stored.getJSONObject(ssid).optInt("id"))
    }
    // apply() writes asynchronously.
    prefs.edit().putString(KEY_WIFI, kept.toString()).apply()
  }

  @Suppress("DEPRECATION")
  private fun configuration(network: JSONObject, caCertificate: String): WifiConfiguration {
    val config = WifiConfiguration()
    // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
    config.SSID = "\"${network.optString("ssid")}\""
    config.hiddenSSID = network.optBoolean("hidden")
    // An unknown or missing security type sets no key management.
    when (network.optString("security")) {
      "open" -> config.security(WifiConfiguration.SECURITY_TYPE_OPEN, WifiConfiguration.KeyMgmt.NONE)
      "personal" -> {
        val pass = network.optString("passphrase")
        // A 64-character alphanumeric string is taken as the raw key; anything else is a quoted passphrase.
        config.preSharedKey = if (pass.length == HEX_KEY_LENGTH && pass.all { it.isLetterOrDigit() }) pass else "\"$pass\""
        config.security(WifiConfiguration.SECURITY_TYPE_PSK, WifiConfiguration.KeyMgmt.WPA_PSK)
      }
      "enterprise" -> {
        config.security(WifiConfiguration.SECURITY_TYPE_EAP, WifiConfiguration.KeyMgmt.WPA_EAP)
        // IEEE8021X is set next to WPA_EAP on every SDK level.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
        // A missing eap object gives PEAP with MSCHAPV2 and empty credentials.
        config.enterpriseConfig = enterprise(network.optJSONObject("eap") ?: JSONObject(), caCertificate)
      }
    }
    return config
  }

  @Suppress("DEPRECATION")
  private fun WifiConfiguration.security(type: Int, keyMgmt: Int) {
    // From R (API 30) the security type is set through setSecurityParams; older levels set the
    // key-management bit directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setSecurityParams(type)
    else allowedKeyManagement.set(keyMgmt)
  }

  private fun enterprise(eap: JSONObject, caCertificate: String) =
    WifiEnterpriseConfig().apply {
      // Any method other than "ttls", including none, becomes PEAP.
      eapMethod = if (eap.optString("method") == "ttls") WifiEnterpriseConfig.Eap.TTLS else WifiEnterpriseConfig.Eap.PEAP
      phase2Method = when (eap.optString("phase2")) {
        "pap" -> WifiEnterpriseConfig.Phase2.PAP
        "gtc" -> WifiEnterpriseConfig.Phase2.GTC
        else -> WifiEnterpriseConfig.Phase2.MSCHAPV2
      }
      identity = eap.optString("identity")
      password = eap.optString("password")
      anonymousIdentity = eap.optString("anonymousIdentity")
      if (caCertificate.isNotEmpty()) {
        // The server is authenticated against this CA.
        val der = Base64.decode(caCertificate, Base64.DEFAULT)
        this.caCertificate = CertificateFactory.getInstance("X.509")
          .generateCertificate(der.inputStream()) as X509Certificate
      }
      // domainSuffixMatch is only set when a domain is given.
      eap.optString("domain").takeIf { it.isNotEmpty() }?.let { domainSuffixMatch = it }
    }

  private fun finding(code: String, message: String) =
    JSONObject().put("severity", "medium").put("code", code).put("message", message)
}

private const val NETWORK_PREFS = "mdm_network_profiles"

private const val HEX_KEY_LENGTH = 64

private const val KEY_WIFI = "wifiNetworks"

private const val KEY_CA_CERTS = "caCerts"
