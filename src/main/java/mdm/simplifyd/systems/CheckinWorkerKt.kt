package mdm.simplifyd.systems

/**
 * 20,000 ms, that is 20 seconds.
 */
private const val FIX_TIMEOUT_MS = 20_000L
