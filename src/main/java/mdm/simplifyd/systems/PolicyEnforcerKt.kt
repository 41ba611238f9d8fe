package mdm.simplifyd.systems

private const val PREFS_NAME = "mdm_findings"

private const val KEY_FINDINGS = "findings"

private const val KEY_PRIVATE_DNS_MANAGED = "privateDnsManaged"

private const val KEY_DNS_FILTER_CA = "dnsFilterCa"

private const val KEY_KIOSK_APP = "kioskApp"

private const val KEY_PERMISSION_GRANTS = "permissionGrants"

private const val KIOSK_SINGLE = "single"

private const val SEVERITY_HIGH = "high"

private const val SEVERITY_MEDIUM = "medium"

private const val SEVERITY_LOW = "low"

private const val DNS_AUTOMATIC = "automatic"

private const val DNS_HOSTNAME = "hostname"

private const val COMPLEXITY_HIGH = "high"

private const val COMPLEXITY_MEDIUM = "medium"

private const val COMPLEXITY_LOW = "low"

/**
 * 60 × 1,000 ms.
 */
private const val MILLIS_PER_MINUTE = 60_000L

// Google Play services package and the broadcast it receives when the Factory Reset
// Protection configuration changes.
private const val GMS_PACKAGE = "com.google.android.gms"

/**
 * The broadcast is sent to GMS_PACKAGE when the Factory Reset Protection configuration changes.
 */
private const val GMS_FRP_CONFIG_CHANGED = "com.google.android.gms.auth.FRP_CONFIG_CHANGED"

private const val GMS_FRP_ADMIN_KEY = "factoryResetProtectionAdmin"

/**
 * 24 × 60 × 60 × 1,000 ms.
 */
private const val MILLIS_PER_DAY = 86_400_000L
