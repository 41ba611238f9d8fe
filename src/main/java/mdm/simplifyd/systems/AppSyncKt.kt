@file:JvmName("AppSyncKt")

package mdm.simplifyd.systems

import android.content.Context

/**
 * The same file name AppSync opens for its desired list.
 */
private const val PREFS_NAME = "mdm_apps"

/**
 * The same file name AppSync uses for its per-app state entries.
 */
private const val STATE_PREFS_NAME = "mdm_app_state"

private const val KEY_HASH = "hash"

private const val KEY_DESIRED = "desired"

private const val KEY_MANAGED = "managedPackages"

const val APP_STATE_QUEUED = "queued"

const val APP_STATE_INSTALLING = "installing"

const val APP_STATE_INSTALLED = "installed"

const val APP_STATE_FAILED = "failed"

/** Uninstalled after it was installed — the user removed it. */
const val APP_STATE_REMOVED = "removed"

const val APP_STATE_PROMPTED = "prompted"

/**
 * The value reconcile() compares against a spec's "source".
 */
private const val SOURCE_PLAY = "play"

/** Don't hammer a package that keeps failing: wait this long before a retry. */
private const val FAILED_RETRY_AFTER_MILLIS = 6L * 60 * 60 * 1000

/** The installed version name of [packageId], or null if it isn't installed. */
fun installedVersion(context: Context, packageId: String): String? = runCatching {
    // versionName may itself be null, which then reads the same as not installed.
    context.packageManager.getPackageInfo(packageId, 0).versionName
}.getOrNull()

/**
 * Managed configuration store: JSON last pushed per package, so a change
 * re-applies restrictions exactly once.
 */
private const val CONFIG_PREFS_NAME = "mdm_app_config"
