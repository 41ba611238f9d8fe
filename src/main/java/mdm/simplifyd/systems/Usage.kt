/*
 * Builds the appUsage JSON for check-ins from UsageStatsManager over the 24 hours up to now. Apps
 * come out sorted by package name, and only those with foreground time are included. Each entry
 * holds its milliseconds and an ISO-8601 last-used instant.
 */
package mdm.simplifyd.systems

import android.app.usage.UsageStatsManager
import android.content.Context
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Per-app foreground use over the last day, for the check-in's appUsage. */
object Usage {

    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** One entry per app used in the last day; empty without usage access or data. */
    fun report(context: Context): JSONArray {
        val now = System.currentTimeMillis()
        // Any exception from the system service or the query yields an empty array instead of
        // failing the caller.
        val stats = runCatching {
            context.getSystemService(UsageStatsManager::class.java)
                .queryAndAggregateUsageStats(now - DAY_MS, now)
        }.getOrNull() ?: return JSONArray()
        val apps = JSONArray()
        for ((packageId, usage) in stats.toSortedMap()) {
            if (usage.totalTimeInForeground <= 0) continue
            apps.put(JSONObject()
                .put("packageId", packageId)
                .put("foregroundMs", usage.totalTimeInForeground)
                .put("lastUsed", Instant.ofEpochMilli(usage.lastTimeUsed).toString()))
        }
        return apps
    }
}
