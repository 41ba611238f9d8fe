@file:JvmName("AgentUpdaterKt")

package mdm.simplifyd.systems

/**
 * Attempts are counted per target and reset when a new target follows a failure.
 */
internal const val MAX_UPDATE_ATTEMPTS = 3
