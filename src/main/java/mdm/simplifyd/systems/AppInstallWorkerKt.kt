@file:JvmName("AppInstallWorkerKt")

package mdm.simplifyd.systems

internal const val CHANNEL_ID = "mdm-app-installs"

/**
 * Fixed, so every install reuses one notification.
 */
internal const val NOTIFICATION_ID = 19780

internal const val KEY_PACKAGE = "packageId"

/**
 * Counts every run, including the first.
 */
internal const val MAX_ATTEMPTS = 5
