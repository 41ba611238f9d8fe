/*
 * Applies a JSON control document to the device through DevicePolicyManager as device owner. Every
 * failed or unmet setting becomes a severity/code/message finding, and these findings are
 * persisted in shared preferences. apply walks the policy areas in a fixed order and wraps each
 * call in guard or setRestriction, so one failure adds a finding and the later steps still run;
 * the list is saved once at the end. reconcile is a lighter repeat pass that merges into the last
 * saved findings. The same preferences remember what this class itself installed (private DNS,
 * blocked-page CA, kiosk app, permission grants), so later runs can undo it.
 */
package mdm.simplifyd.systems

import android.Manifest
import android.app.ActivityOptions
import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.app.admin.FreezePeriod
import android.app.admin.SystemUpdatePolicy
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.location.LocationManager
import android.net.ProxyInfo
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import android.util.Base64
import android.util.Log

import java.time.MonthDay

import org.json.JSONArray
import org.json.JSONObject

class PolicyEnforcer(private val context: Context) {
  /**
   * Every policy call goes through this manager and passes the admin component below as the acting
   * admin.
   */
  private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
  private val admin = AdminReceiver.component(context)
  /**
   * Holds the saved findings plus the state keys declared at the bottom, which later runs use to
   * detect and undo earlier changes.
   */
  private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * Not being device owner ends the run early, and that single finding replaces whatever list was
   * saved before.
   */
  fun apply(controls: JSONObject) {
    val findings = JSONArray()
    if (!dpm.isDeviceOwnerApp(context.packageName)) {
      findings.put(finding(SEVERITY_HIGH, "NOT_DEVICE_OWNER", "Agent is not device owner; policy not enforced."))
      save(findings); return
    }
    applyPasswordPolicy(controls.optJSONObject("password"), findings)
    applyScreenLock(controls.optJSONObject("screenLock"), findings)
    // Exam mode forces the debugging, USB, unknown-source, add-user, camera and screen-capture
    // locks on, whatever their own switches say; volume adjustment is not tied to it.
    val examMode = controls.optBoolean("examMode")
    setRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, examMode || controls.optBoolean("disableAdb"), findings)
    // Factory reset and safe boot are restricted on every run; no control turns these two off.
    setRestriction(UserManager.DISALLOW_FACTORY_RESET, true, findings)
    setRestriction(UserManager.DISALLOW_SAFE_BOOT, true, findings)
    applyFactoryResetProtection(controls.optJSONArray("frpAdmins"), findings)
    setRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER, examMode || controls.optBoolean("disableUsbStorage"), findings)
    setRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, examMode || controls.optBoolean("disableUsbStorage"), findings)
    setRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, examMode || controls.optBoolean("disableUnknownSources"), findings)
    setRestriction(UserManager.DISALLOW_ADD_USER, examMode || controls.optBoolean("addUserDisabled"), findings)
    setRestriction(UserManager.DISALLOW_ADJUST_VOLUME, controls.optBoolean("adjustVolumeDisabled"), findings)
    guard(findings, SEVERITY_LOW, "CAMERA", "camera policy failed") {
      dpm.setCameraDisabled(admin, examMode || controls.optBoolean("disableCamera")) }
    guard(findings, SEVERITY_LOW, "SCREEN_CAPTURE", "screen capture policy failed") {
      dpm.setScreenCaptureDisabled(admin, examMode || controls.optBoolean("disableScreenCapture")) }
    applyAutoTime(controls.optBoolean("requireAutoTime"), findings)
    val network = controls.optJSONObject("network")
    // A missing network object makes each comparison false, so these restrictions are cleared
    // rather than left as they were.
    setRestriction(UserManager.DISALLOW_CONFIG_WIFI, network?.optBoolean("blockWifiConfig") == true, findings)
    setRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH, network?.optBoolean("blockBluetoothConfig") == true, findings)
    setRestriction(UserManager.DISALLOW_CONFIG_TETHERING, network?.optBoolean("blockTethering") == true, findings)
    setRestriction(UserManager.DISALLOW_DATA_ROAMING, network?.optBoolean("blockDataRoaming") == true, findings)
    applyPrivateDns(network?.optJSONObject("privateDns"), findings)
    applyDnsFilterCa(network?.optJSONObject("dnsFilter"), findings)
    applyGlobalProxy(network?.optJSONObject("globalProxy"), findings)
    applyAlwaysOnVpn(network?.optJSONObject("alwaysOnVpn"), findings)
    applySystemUpdates(controls.optJSONObject("systemUpdates"), findings)
    val accounts = controls.optJSONObject("accounts")
    setRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS, accounts?.optBoolean("blockAccountChanges") == true, findings)
    setRestriction(UserManager.DISALLOW_CONFIG_CREDENTIALS, accounts?.optBoolean("blockCredentialChanges") == true, findings)
    applyLocation(controls.optBoolean("reportLocation"), controls.optJSONObject("geofencing"), findings)
    // Encryption is only checked here. Any status below ACTIVE (unsupported, inactive or
    // activating) produces the finding.
    if (controls.optBoolean("requireEncryption") &&
        dpm.storageEncryptionStatus < DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
      findings.put(finding(SEVERITY_HIGH, "UNENCRYPTED", "Storage encryption is required but inactive."))
    }
    applyKioskMode(controls.optJSONObject("kiosk"), findings)
    applyAppAllowlist(controls.optJSONArray("appAllowlist"), findings)
    applyAppManagement(controls.optJSONObject("appManagement"), findings)
    // Runs after every other step, so its findings join the same list before the single save.
    NetworkProfiles(context).apply(controls).forEach { findings.put(it) }
    // The saved list is replaced as a whole, so findings from earlier runs that did not recur
    // disappear.
    save(findings)
    Log.i("MdmAgent", "policy applied with ${findings.length()} findings")
  }

  /**
   * A missing object or complexity gives "", which maps to NONE or UNSPECIFIED and removes any
   * earlier requirement. Android 12 and later take a complexity level; older releases get a
   * quality plus minimum length, e.g. "medium" becomes NUMERIC_COMPLEX with 4.
   */
  private fun applyPasswordPolicy(p: JSONObject?, findings: JSONArray) {
    val complexity = p?.optString("complexity") ?: ""
    guard(findings, SEVERITY_MEDIUM, "PASSWORD_POLICY", "password policy failed") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val level = when (complexity) {
          COMPLEXITY_LOW -> DevicePolicyManager.PASSWORD_COMPLEXITY_LOW
          COMPLEXITY_MEDIUM -> DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM
          COMPLEXITY_HIGH -> DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH
          else -> DevicePolicyManager.PASSWORD_COMPLEXITY_NONE
        }
        // This call takes no admin component and is the only one in the block that does not name
        // it.
        dpm.setRequiredPasswordComplexity(level)
      } else {
        val (quality, minLength) = when (complexity) {
          COMPLEXITY_LOW -> DevicePolicyManager.PASSWORD_QUALITY_SOMETHING to 0
          COMPLEXITY_MEDIUM -> DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX to 4
          COMPLEXITY_HIGH -> DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX to 8
          else -> DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED to 0
        }
        dpm.setPasswordQuality(admin, quality)
        dpm.setPasswordMinimumLength(admin, minLength)
      }
      // The Int day count multiplies with a Long constant, so 30 days gives 2_592_000_000 ms
      // without overflow; 0 means no expiry.
      dpm.setPasswordExpirationTimeout(admin,
        (p?.optInt("expiryDays", 0) ?: 0) * MILLIS_PER_DAY)
      dpm.setPasswordHistoryLength(admin, p?.optInt("historyLength", 0) ?: 0)
      // 0 means failed attempts never trigger a wipe.
      dpm.setMaximumFailedPasswordsForWipe(admin, p?.optInt("maxFailedAttempts", 0) ?: 0)
    }
  }

  private fun applyScreenLock(s: JSONObject?, findings: JSONArray) {
    guard(findings, SEVERITY_MEDIUM, "SCREEN_LOCK", "screen lock policy failed") {
      val minutes = s?.optInt("maxInactivityMinutes", 0) ?: 0
      // 5 minutes becomes 300_000 ms; 0 sets no admin limit.
      dpm.setMaximumTimeToLock(admin, minutes * MILLIS_PER_MINUTE)
      val features = s?.optJSONArray("disabledFeatures")
      dpm.setRequiredStrongAuthTimeout(admin,
        if (s?.optString("strongAuthTimeout") == "daily") MILLIS_PER_DAY else 0L)
      var flags = 0
      // Names are OR'ed into one bitmask, so duplicates are harmless. Unknown names, and "face"
      // before Android 9, add 0.
      for (i in 0 until (features?.length() ?: 0)) {
        flags = flags or when (features?.optString(i)) {
          "camera" -> DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA
          "notifications" ->
            DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS
          "face" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
              DevicePolicyManager.KEYGUARD_DISABLE_FACE else 0
          "fingerprint" -> DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT
          else -> 0
        }
      }
      // Called even with an empty mask, so removing the list re-enables every keyguard feature.
      dpm.setKeyguardDisabledFeatures(admin, flags)
    }
  }

  /**
   * From Android 11 on, auto time and time zone are only switched on and never off, while older
   * releases get the flag either way. The date/time restriction below sits outside the guard and
   * is set only from Android 9 on.
   */
  private fun applyAutoTime(required: Boolean, findings: JSONArray) {
    guard(findings, SEVERITY_LOW, "AUTO_TIME", "automatic time policy failed") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (required) {
          dpm.setAutoTimeEnabled(admin, true)
          dpm.setAutoTimeZoneEnabled(admin, true)
        }
      } else dpm.setAutoTimeRequired(admin, required)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      setRestriction(UserManager.DISALLOW_CONFIG_DATE_TIME, required, findings)
  }

  private fun applyLocation(report: Boolean, geofencing: JSONObject?, findings: JSONArray) {
    // Fences imply reporting regardless of the reportLocation switch.
    val fences = geofencing?.optJSONArray("fences")
    val fenced = (fences?.length() ?: 0) > 0
    val wantFix = report || fenced
    // The wanted state is stored before the early return, so "off" is recorded as well as "on".
    AgentState(context).setPreciseLocation(wantFix)
    if (!wantFix) return
    // Medium severity when fences are configured, low otherwise.
    val severity = if (fenced) SEVERITY_MEDIUM else SEVERITY_LOW
    val code = if (fenced) "GEOFENCE_LOCATION" else "LOCATION"
    val fallback = if (fenced) "precise location could not be granted" else "location grant failed"
    guard(findings, severity, code, fallback) {
      val pkg = context.packageName
      dpm.setPermissionGrantState(admin, pkg, Manifest.permission.ACCESS_COARSE_LOCATION,
        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
      dpm.setPermissionGrantState(admin, pkg, Manifest.permission.ACCESS_FINE_LOCATION,
        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        dpm.setPermissionGrantState(admin, pkg, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
          DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
      // Android 11 and later have a direct switch; older releases write the high-accuracy location
      // mode setting.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) dpm.setLocationEnabled(admin, true)
      else dpm.setSecureSetting(admin, Settings.Secure.LOCATION_MODE,
        Settings.Secure.LOCATION_MODE_HIGH_ACCURACY.toString())
    }
    // Reported even when the grants themselves went through.
    if (!locationOn()) {
      // This can add a second finding with the same code when the guarded grants also failed.
      findings.put(finding(severity, code, "Location is switched off on the device."))
    }
  }

  /**
   * On Android 9 and later the LocationManager answers; earlier releases compare the secure
   * setting with OFF. A null service throws at the !! and is caught, which also yields true.
   */
  private fun locationOn(): Boolean = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      context.getSystemService(LocationManager::class.java)!!.isLocationEnabled
    } else Settings.Secure.getInt(context.contentResolver,
      Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
  } catch (_: Throwable) { true }  // can't read → don't raise false alarms

  private fun applyPrivateDns(dns: JSONObject?, findings: JSONArray) {
    val mode = dns?.optString("mode") ?: ""
    val enforcing = mode == DNS_AUTOMATIC || mode == DNS_HOSTNAME
    // Below Android 10 nothing is set or cleared; a finding appears only when an enforcing mode
    // was requested.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      if (enforcing)
        findings.put(finding(SEVERITY_LOW, "PRIVATE_DNS", "Private DNS needs Android 10 or newer."))
      return
    }
    // Without an enforcing mode, act only if the policy was enforced before.
    if (!enforcing && !prefs.getBoolean(KEY_PRIVATE_DNS_MANAGED, false)) return
    guard(findings, SEVERITY_MEDIUM, "PRIVATE_DNS", "private DNS policy failed") {
      val host = dns?.optString("host") ?: ""
      // Both "automatic" and the cleanup case, where the mode is no longer enforcing but was
      // managed before, fall to opportunistic mode. E.g. mode "" with the flag true resets to
      // opportunistic, clears the restriction and stores false.
      val result = if (mode == DNS_HOSTNAME) {
        dpm.setGlobalPrivateDnsModeSpecifiedHost(admin, host)
      } else dpm.setGlobalPrivateDnsModeOpportunistic(admin)
      // Result codes are turned into exceptions so guard records them as a PRIVATE_DNS finding
      // with that message.
      when (result) {
        DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR -> {}
        DevicePolicyManager.PRIVATE_DNS_SET_ERROR_HOST_NOT_SERVING ->
          throw IllegalStateException("$host isn't serving DNS over TLS")
        else -> throw IllegalStateException("private DNS could not be set")
      }
    }
    // These run even when the guarded call failed, so the restriction and the managed flag follow
    // the requested mode rather than the outcome.
    setRestriction(UserManager.DISALLOW_CONFIG_PRIVATE_DNS, enforcing, findings)
    prefs.edit().putBoolean(KEY_PRIVATE_DNS_MANAGED, enforcing).apply()
  }

  private fun applyDnsFilterCa(filter: JSONObject?, findings: JSONArray) {
    // Replaces the previously installed blocked-page CA certificate when it changes.
    val wantedPem = if (filter?.optBoolean("enabled") == true)
      filter.optString("caCert") else ""
    // The stored Base64 text is compared with the wanted text; equal values, including both empty,
    // mean nothing to do.
    val installedPem = prefs.getString(KEY_DNS_FILTER_CA, null) ?: ""
    if (wantedPem == installedPem) return
    guard(findings, SEVERITY_LOW, "DNS_FILTER_CA",
        "blocked-page certificate could not be installed") {
      // The old certificate and its pref entry go first. If the new install then fails, no
      // certificate is stored, so the next run sees a difference and tries again.
      if (installedPem.isNotEmpty()) {
        dpm.uninstallCaCert(admin, Base64.decode(installedPem, Base64.DEFAULT))
        prefs.edit().remove(KEY_DNS_FILTER_CA).apply()
      }
      if (wantedPem.isNotEmpty()) {
        // The text is Base64-decoded into bytes before being handed to the manager; a false return
        // becomes a finding through guard.
        if (!dpm.installCaCert(admin, Base64.decode(wantedPem, Base64.DEFAULT)))
          throw IllegalStateException("the device refused the blocked-page certificate")
        prefs.edit().putString(KEY_DNS_FILTER_CA, wantedPem).apply()
      }
    }
  }

  private fun applyGlobalProxy(proxy: JSONObject?, findings: JSONArray) {
    guard(findings, SEVERITY_MEDIUM, "GLOBAL_PROXY", "proxy policy failed") {
      // A missing proxy object clears the recommended proxy on every run.
      if (proxy == null) {
        dpm.setRecommendedGlobalProxy(admin, null)
      } else {
        val excluded = proxy.optJSONArray("excludedHosts")
        // Each excluded host is read by index; a non-string or missing entry becomes "". A missing
        // port reads as 0.
        val hosts = (0 until (excluded?.length() ?: 0)).map { excluded?.optString(it) ?: "" }
        dpm.setRecommendedGlobalProxy(admin,
          ProxyInfo.buildDirectProxy(proxy.optString("host"), proxy.optInt("port"), hosts))
      }
    }
  }

  private fun applyAlwaysOnVpn(vpn: JSONObject?, findings: JSONArray) {
    guard(findings, SEVERITY_MEDIUM, "ALWAYS_ON_VPN", "always-on VPN policy failed") {
      // A blank or missing package becomes null, which removes the always-on VPN; lockdown can
      // only be on when a package is named.
      val pkg = vpn?.optString("package")?.takeIf { it.isNotBlank() }
      dpm.setAlwaysOnVpnPackage(admin, pkg, pkg != null && vpn?.optBoolean("lockdown") == true)
    }
  }

  private fun applySystemUpdates(policy: JSONObject?, findings: JSONArray) {
    guard(findings, SEVERITY_MEDIUM, "SYSTEM_UPDATES", "system update policy failed") {
      val freezes = policy?.optJSONArray("freezePeriods")
      // Any other value or a missing policy yields null, and passing null below clears the update
      // policy. For "windowed", the start and end are minutes after midnight, e.g. 120 and 240 for
      // 02:00 to 04:00.
      val sysPolicy: SystemUpdatePolicy? = when (policy?.optString("policy")) {
        "automatic" -> SystemUpdatePolicy.createAutomaticInstallPolicy()
        "windowed" -> SystemUpdatePolicy.createWindowedInstallPolicy(
            policy.optInt("windowStart"), policy.optInt("windowEnd"))
        "postpone" -> SystemUpdatePolicy.createPostponeInstallPolicy()
        else -> null
      }
      // Freeze periods are only attached when some policy exists; with null they are ignored.
      if (sysPolicy != null && freezes != null && freezes.length() > 0) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          sysPolicy.setFreezePeriods(
            (0 until freezes.length()).map {
              val f = freezes.getJSONObject(it)
              // Entries like "12-20" get a "--" prefix to match MonthDay's "--MM-dd" form. A
              // missing key or bad date throws, so setSystemUpdatePolicy is skipped and only a
              // finding remains.
              FreezePeriod(MonthDay.parse("--" + f.getString("start")),
                          MonthDay.parse("--" + f.getString("end")))
            })
        } else {
          // Before Android 9 the periods are dropped with a low finding, but the policy itself is
          // still set.
          findings.put(finding(SEVERITY_LOW, "FREEZE_PERIODS",
            "Freeze periods need Android 9 or newer; the update policy applies without them."))
        }
      }
      dpm.setSystemUpdatePolicy(admin, sysPolicy)
    }
  }

  private fun applyAppManagement(apps: JSONObject?, findings: JSONArray) {
    guard(findings, SEVERITY_LOW, "PERMISSION_POLICY", "permission policy failed") {
      // Anything other than "grant" or "deny", including a missing object, resets runtime
      // permissions to prompting.
      dpm.setPermissionPolicy(admin, when (apps?.optString("defaultPermission")) {
        "grant" -> DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT
        "deny" -> DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY
        else -> DevicePolicyManager.PERMISSION_POLICY_PROMPT
      })
    }
    applyPermissionGrants(apps?.optJSONArray("permissionGrants"), findings)
    setRestriction(UserManager.ENSURE_VERIFY_APPS,
      apps?.optBoolean("requirePlayProtect") == true, findings)
  }

  // Grants no longer wanted are reset to the default state; wanted ones are applied on every call.
  private fun applyPermissionGrants(grants: JSONArray?, findings: JSONArray) {
    // Each wanted grant is keyed "package/permission"; when the same pair appears twice, the later
    // entry's state wins.
    val wanted = buildMap {
      for (i in 0 until (grants?.length() ?: 0)) {
        grants?.optJSONObject(i)?.let {
          put("${it.optString("package")}/${it.optString("permission")}",
              it.optString("state"))
        }
      }
    }
    // Keys stored by the previous call; those missing from wanted are reset to default below.
    val managed = prefs.getStringSet(KEY_PERMISSION_GRANTS, emptySet()) ?: emptySet()
    // Best-effort: failures here are ignored.
    managed.subtract(wanted.keys).forEach { key ->
      val (pkg, perm) = key.split("/", limit = 2)
      runCatching {
        dpm.setPermissionGrantState(admin, pkg, perm,
          DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT)
      }
    }
    // "deny" denies; any other state, including a missing one, grants.
    for ((key, state) in wanted) {
      val (pkg, perm) = key.split("/", limit = 2)
      guard(findings, SEVERITY_LOW, "PERMISSION_GRANT",
          "$perm for $pkg failed") {
        val applied = dpm.setPermissionGrantState(admin, pkg, perm,
          if (state == "deny") DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED
          else DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        // The manager reports refusal with false, so it is turned into an exception to get a
        // PERMISSION_GRANT finding.
        if (!applied) throw IllegalStateException(
          "$perm for $pkg wasn't applied: the app may not be installed yet, or it " +
            "isn't a runtime permission")
      }
    }
    // Every wanted key is stored, including ones that failed, so a later call can reset them once
    // they leave the policy.
    prefs.edit().putStringSet(KEY_PERMISSION_GRANTS, wanted.keys).apply()
  }

  private fun applyFactoryResetProtection(admins: JSONArray?, findings: JSONArray) {
    // Entries without an accountId yield "" and are filtered out together with blank IDs.
    val accounts = (0 until (admins?.length() ?: 0))
      .mapNotNull { admins?.optJSONObject(it)?.optString("accountId") }
      .filter { it.isNotBlank() }
    // With no accounts nothing is set, so any earlier FRP configuration stays as it was.
    if (accounts.isEmpty()) {
      findings.put(finding(SEVERITY_MEDIUM, "FRP_NOT_CONFIGURED",
        "No FRP admin account IDs; a recovery-mode reset leaves the device unmanaged."))
      return
    }
    guard(findings, SEVERITY_HIGH, "FRP", "factory reset protection policy failed") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Android 11 and later take the account list directly through a built
        // FactoryResetProtectionPolicy.
        dpm.setFactoryResetProtectionPolicy(admin,
          FactoryResetProtectionPolicy.Builder()
            .setFactoryResetProtectionAccounts(accounts)
            .setFactoryResetProtectionEnabled(true).build())
      } else {
        // Pre-R: FRP admins are handed to Google Play services as application restrictions.
        dpm.setApplicationRestrictions(admin, GMS_PACKAGE,
          Bundle().apply { putStringArray(GMS_FRP_ADMIN_KEY,
            accounts.toTypedArray()) })
        // Sent after the restrictions are written, so the package reads the new values when it
        // handles the broadcast.
        context.sendBroadcast(
          Intent(GMS_FRP_CONFIG_CHANGED)
            .setPackage(GMS_PACKAGE))
      }
    }
  }

  private fun applyKioskMode(kiosk: JSONObject?, findings: JSONArray) {
    // Only mode "single" names an app; any other mode, or a missing app, gives "".
    val wanted = if (kiosk?.optString("mode") == KIOSK_SINGLE) kiosk.optString("app") else ""
    // Undo whatever we changed for the previous kiosk app when it changes or goes away.
    val previous = prefs.getString(KEY_KIOSK_APP, "") ?: ""
    // The previous app's preferred activities are cleared only when the kiosk app changes or is
    // dropped.
    if (previous.isNotEmpty() && previous != wanted) {
      runCatching { dpm.clearPackagePersistentPreferredActivities(admin, previous) }
      prefs.edit().remove(KEY_KIOSK_APP).apply()
    }
    if (wanted.isEmpty()) {
      // With no kiosk app, the lock task list is emptied on every run; errors are ignored and
      // produce no finding.
      runCatching { dpm.setLockTaskPackages(admin, emptyArray()) }
      return
    }
    guard(findings, SEVERITY_MEDIUM, "KIOSK", "kiosk setup failed") {
      // Both lookups throw into guard, so an uninstalled app or one without a launcher gives a
      // KIOSK finding and no changes.
      val launch = context.packageManager.getLaunchIntentForPackage(wanted)
        ?: throw IllegalStateException("$wanted is not installed")
      val component = launch.component
        ?: throw IllegalStateException("$wanted has no launcher activity")
      // Allow lock task for the kiosk app alongside the agent.
      dpm.setLockTaskPackages(admin, arrayOf(wanted, context.packageName))
      // Make it the home screen.
      val home = IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME)
        addCategory(Intent.CATEGORY_DEFAULT)
      }
      // Registers the app's launch activity as the persistent default home handler.
      dpm.addPersistentPreferredActivity(admin, home, component)
      // Stored before launching, so a failed start still counts as applied and reconcile will not
      // redo setup.
      prefs.edit().putString(KEY_KIOSK_APP, wanted).apply()
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // From Android 9 on, the app is started directly in lock task mode through ActivityOptions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        context.startActivity(launch, ActivityOptions.makeBasic()
          .setLockTaskEnabled(true).toBundle())
      } else {
        context.startActivity(launch)
      }
    }
  }

  private fun applyAppAllowlist(apps: JSONArray?, findings: JSONArray) {
    // An allowlist blocks installs and suspends every app outside it.
    val enforcing = apps != null
    setRestriction(UserManager.DISALLOW_INSTALL_APPS, enforcing, findings)
    setRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY, enforcing, findings)
    suspendOutsideAllowlist(apps, findings)
  }

  /**
   * Returns without saving when not device owner. The allowlist and permission grants are rerun
   * every time, while VPN and kiosk are only reapplied on drift.
   */
  fun reconcile(controls: JSONObject) {
    if (!dpm.isDeviceOwnerApp(context.packageName)) return
    // These codes are produced fresh below, so the old ones are dropped and other saved findings
    // carry over unchanged.
    var findings = withoutCodes(lastFindings(), "APP_ALLOWLIST", "PERMISSION_GRANT")
    suspendOutsideAllowlist(controls.optJSONArray("appAllowlist"), findings)
    val management = controls.optJSONObject("appManagement")
    applyPermissionGrants(management?.optJSONArray("permissionGrants"), findings)
    // The always-on VPN and kiosk app are re-applied only when the device drifted from policy.
    val vpn = controls.optJSONObject("network")?.optJSONObject("alwaysOnVpn")
    val desiredVpn = vpn?.optString("package") ?: ""
    // Only a named package that differs from the active one triggers reapply; a policy without a
    // VPN is left alone here.
    if (desiredVpn.isNotEmpty() && dpm.getAlwaysOnVpnPackage(admin) != desiredVpn) {
      findings = withoutCodes(findings, "ALWAYS_ON_VPN")
      applyAlwaysOnVpn(vpn, findings)
    }
    val kiosk = controls.optJSONObject("kiosk")
    val wantedApp = if (kiosk?.optString("mode") == KIOSK_SINGLE) kiosk.optString("app") else ""
    // Compared against the stored kiosk app, so a setup that failed before the pref write is
    // retried, e.g. stored "" versus wanted app.
    if (wantedApp.isNotEmpty() && prefs.getString(KEY_KIOSK_APP, "") != wantedApp) {
      findings = withoutCodes(findings, "KIOSK")
      applyKioskMode(kiosk, findings)
    }
    // Saves the merged list, replacing the stored findings.
    save(findings)
  }

  private fun suspendOutsideAllowlist(allowlist: JSONArray?, findings: JSONArray) {
    // The agent itself and apps managed or assigned through AppSync are always allowed.
    val sync = AppSync(context)
    val allow = (0 until (allowlist?.length() ?: 0)).map {
      // Entries can be objects with a "package" field or plain strings; optJSONObject gives null
      // for a string, so the string branch is used.
      allowlist?.optJSONObject(it)?.optString("package") ?: allowlist?.optString(it) ?: ""
    }.filter { it.isNotBlank() }.toSet() + context.packageName +
      (sync.managedPackages() + sync.assignedPackages())
    guard(findings, SEVERITY_LOW, "APP_ALLOWLIST", "suspend failed") {
      // Flags 0 asks for no extra metadata; only package names and system flags are used.
      val installed = context.packageManager.getInstalledApplications(0)
      // System apps are never suspended or released. With a null allowlist every non-system app
      // lands in allowed.
      val (allowed, blocked) = installed
        .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
        .map { it.packageName }
        .partition { allowlist == null || it in allow }
      if (blocked.isNotEmpty()) {
        dpm.setPackagesSuspended(admin, blocked.toTypedArray(), true)
      }
      // Without an allowlist every app lands here and is released.
      if (allowed.isNotEmpty()) {
        dpm.setPackagesSuspended(admin, allowed.toTypedArray(), false)
      }
    }
  }

  /**
   * Unparsable stored text gives an empty list instead of an error.
   */
  fun lastFindings(): JSONArray = try {
    JSONArray(prefs.getString(KEY_FINDINGS, "[]"))
  } catch (e: Throwable) { JSONArray() }

  // Copies the findings, leaving out those with any of the given codes.
  private fun withoutCodes(findings: JSONArray, vararg codes: String): JSONArray {
    // Non-object entries are dropped along with those whose code matches.
    val kept = JSONArray()
    for (i in 0 until findings.length()) {
      val f = findings.optJSONObject(i)
      if (f != null && f.optString("code") !in codes) kept.put(f)
    }
    return kept
  }

  /**
   * A thrown error becomes a low RESTRICTION finding naming the restriction key, so one refused
   * restriction does not stop the caller.
   */
  private fun setRestriction(key: String, on: Boolean, findings: JSONArray) {
    try {
      if (on) dpm.addUserRestriction(admin, key) else dpm.clearUserRestriction(admin, key)
    } catch (e: Throwable) {
      findings.put(finding(SEVERITY_LOW, "RESTRICTION", "$key: ${e.message}"))
    }
  }

  /**
   * The exception's own message is preferred; the fallback only appears when it has none.
   */
  private inline fun guard(findings: JSONArray, severity: String, code: String, fallback: String, block: () -> Unit) {
    try { block() } catch (e: Throwable) {
      findings.put(finding(severity, code, e.message ?: fallback))
    }
  }

  private fun finding(severity: String, code: String, message: String) =
    JSONObject().put("severity", severity).put("code", code).put("message", message)

  /**
   * Stores the list as one JSON string; apply writes asynchronously.
   */
  private fun save(findings: JSONArray) {
    prefs.edit().putString(KEY_FINDINGS, findings.toString()).apply()
  }
}

/**
 * This file also holds the state keys below, not only findings.
 */
private const val PREFS_NAME = "mdm_findings"

private const val KEY_FINDINGS = "findings"

/**
 * True while this class keeps private DNS in an enforcing mode; used to know when to reset it.
 */
private const val KEY_PRIVATE_DNS_MANAGED = "privateDnsManaged"

/**
 * Base64 text of the blocked-page CA currently installed by this class.
 */
private const val KEY_DNS_FILTER_CA = "dnsFilterCa"

/**
 * Package of the kiosk app set up last; "" or absent when none.
 */
private const val KEY_KIOSK_APP = "kioskApp"

/**
 * String set of "package/permission" keys granted or denied on the last run.
 */
private const val KEY_PERMISSION_GRANTS = "permissionGrants"

/**
 * The only kiosk mode value that activates kiosk setup.
 */
private const val KIOSK_SINGLE = "single"

/**
 * Severity strings stored in each finding's "severity" field.
 */
private const val SEVERITY_HIGH = "high"

private const val SEVERITY_MEDIUM = "medium"

private const val SEVERITY_LOW = "low"

/**
 * Both DNS mode strings count as enforcing.
 */
private const val DNS_AUTOMATIC = "automatic"

private const val DNS_HOSTNAME = "hostname"

/**
 * Complexity strings read from the password object; other values mean no requirement.
 */
private const val COMPLEXITY_HIGH = "high"

private const val COMPLEXITY_MEDIUM = "medium"

private const val COMPLEXITY_LOW = "low"

/**
 * 60 × 1000 ms.
 */
private const val MILLIS_PER_MINUTE = 60_000L

// Google Play services package and the broadcast it receives when the Factory Reset
// Protection configuration changes.
private const val GMS_PACKAGE = "com.google.android.gms"

/**
 * Action sent to that package after FRP restrictions change, before Android 11.
 */
private const val GMS_FRP_CONFIG_CHANGED = "com.google.android.gms.auth.FRP_CONFIG_CHANGED"

/**
 * Restriction key under which the FRP account IDs are passed.
 */
private const val GMS_FRP_ADMIN_KEY = "factoryResetProtectionAdmin"

/**
 * 24 × 60 × 60 × 1000 ms; used for password expiry and the daily strong-auth timeout.
 */
private const val MILLIS_PER_DAY = 86_400_000L
