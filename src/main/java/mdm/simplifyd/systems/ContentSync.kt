package mdm.simplifyd.systems

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Handles SYNC_CONTENT: fetches the content named by the payload into the
 * app's private content dir and keeps a per-content sync record.
 *
 * Wire shape:
 *   command.payload = {
 *     "contentId": "announcements",
 *     "version": 3,
 *     "checksum": "sha256:...",
 *   }
 */
class ContentSync(private val context: Context) {

    private val prefs = context.getSharedPreferences("mdm_content", Context.MODE_PRIVATE)
    private val dir: File = File(context.filesDir, "content").apply { mkdirs() }

    fun sync(payload: JSONObject, state: AgentState): CommandOutcome {
        val contentId = payload.optString("contentId").ifEmpty {
            return CommandOutcome(false, JSONObject().put("error", "contentId required"))
        }
        // A missing version defaults to 1.
        val version = payload.optInt("version", 1)
        val target = File(dir, contentId)
        // This rejects a contentId that resolves outside dir, such as "../x". The trailing
        // separator also rejects "." and sibling names like "content2".
        if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            return CommandOutcome(false, JSONObject().put("error", "invalid contentId"))
        }

        val marker = stateOf(contentId)
        // A repeat at the same version is skipped only if the last record is synced and the file
        // still exists. A failed, interrupted or deleted copy is fetched again.
        if (marker.optString("state") == "synced" && marker.optInt("version") == version && target.exists()) {
            return CommandOutcome(true, JSONObject().put("state", "synced"))
        }

        // This is recorded before fetching, so a sync that never completes stays "downloading".
        record(contentId, version, state = "downloading", detail = "")

        return try {
            fetchContent(state, contentId, payload.optString("checksum"), target)
            record(contentId, version, state = "synced", detail = "")
            CommandOutcome(true, JSONObject().put("state", "synced").put("bytes", target.length()))
        } catch (e: Exception) {
            Log.w("MdmAgent", "content sync failed: ${e.message}")
            record(contentId, version, state = "failed", detail = e.message ?: "download failed")
            CommandOutcome(false, JSONObject().put("error", e.message))
        }
    }

    /**
     * A missing or unparsable record reads as empty, which never matches "synced".
     */
    private fun stateOf(contentId: String): JSONObject =
        runCatching { JSONObject(prefs.getString(contentId, "{}") ?: "{}") }.getOrDefault(JSONObject())

    private fun record(contentId: String, version: Int, state: String, detail: String) {
        val doc = JSONObject()
            .put("version", version)
            .put("state", state)
            .put("detail", detail)
        prefs.edit().putString(contentId, doc.toString()).apply()
    }

    fun report(): JSONArray {
        val all = JSONArray()
        for ((key, value) in prefs.all) {
            // Entries that are not JSON strings are skipped.
            val parsed = runCatching { JSONObject(value as String) }.getOrNull() ?: continue
            all.put(JSONObject()
                .put("contentId", key)
                .put("version", parsed.optInt("version"))
                .put("state", parsed.optString("state"))
                .put("detail", parsed.optString("detail")))
        }
        return all
    }

}
