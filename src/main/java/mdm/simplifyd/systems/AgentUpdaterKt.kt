@file:JvmName("AgentUpdaterKt")

package mdm.simplifyd.systems

import android.os.UserManager

// Restrictions lifted for the duration of a self-update only.
internal val INSTALL_RESTRICTIONS = listOf(
    UserManager.DISALLOW_INSTALL_APPS,
    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY,
)

/**
 * Attempts are counted per target and reset when a new target follows a failure.
 */
internal const val MAX_ATTEMPTS = 3
