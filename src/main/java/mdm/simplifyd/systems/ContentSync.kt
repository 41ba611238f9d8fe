/*
 * Downloads a named content item into a "content" folder under the app's files dir. It also keeps
 * each item's version, state and detail as a JSON string in private SharedPreferences, keyed by
 * contentId. sync validates the id and skips the download when the stored record is synced for the
 * same version and the file exists. Otherwise it marks the item downloading, calls fetchContent
 * and records synced or failed. fetchContent asks the server for a download URL and checksum using
 * the device token, fetches the file and verifies it with sha256; report reads every record back.
 */
package mdm.simplifyd.systems

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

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

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Each instance creates the folder if needed, so later file writes have a parent directory.
     */
    private val dir: File = File(context.filesDir, "content").apply { mkdirs() }

    fun sync(payload: JSONObject, state: AgentState): CommandOutcome {
        // A missing or empty contentId returns a failed outcome straight from inside ifEmpty.
        val contentId = payload.optString("contentId").ifEmpty {
            return CommandOutcome(false, JSONObject().put("error", "contentId required"))
        }
        val version = payload.optInt("version", 1)
        val target = File(dir, contentId)
        // Rejects ids whose canonical path leaves the folder: "../x" resolves outside it, and "."
        // resolves to the folder itself, which lacks the trailing separator.
        if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            return CommandOutcome(false, JSONObject().put("error", "invalid contentId"))
        }

        val marker = stateOf(contentId)
        // All three must hold; a synced record whose file was deleted, or a new version number,
        // triggers a fresh download.
        if (marker.optString("state") == STATE_SYNCED && marker.optInt("version") == version && target.exists()) {
            return CommandOutcome(true, JSONObject().put("state", STATE_SYNCED))
        }

        // Written before fetching, so an interrupted download leaves "downloading" in the record.
        record(contentId, version, state = STATE_DOWNLOADING, detail = "")

        return try {
            fetchContent(state, contentId, payload.optString("checksum"), target)
            record(contentId, version, state = STATE_SYNCED, detail = "")
            CommandOutcome(true, JSONObject().put("state", STATE_SYNCED).put("bytes", target.length()))
        } catch (e: Exception) {
            Log.w("MdmAgent", "content sync failed: ${e.message}")
            // An exception without a message stores "download failed" as the detail.
            record(contentId, version, state = STATE_FAILED, detail = e.message ?: "download failed")
            CommandOutcome(false, JSONObject().put("error", e.message))
        }
    }

    /**
     * A missing or unparsable record becomes an empty object, whose state never equals synced, so
     * no skip happens.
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
            // Entries that are not strings or not valid JSON are skipped rather than failing the
            // report.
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

private const val PREFS_NAME = "mdm_content"
private const val STATE_SYNCED = "synced"
private const val STATE_DOWNLOADING = "downloading"
private const val STATE_FAILED = "failed"

/** Downloads one content item into [target] and verifies its sha256. */
fun fetchContent(state: AgentState, contentId: String, fallbackChecksum: String, target: File) {
    // Trailing slashes are trimmed from the server URL so the path joins with a single slash.
    val lookup = URL("${state.serverUrl.trimEnd('/')}/api/v1/device/content/$contentId/download")
        .openConnection() as HttpURLConnection
    lookup.connectTimeout = 15_000
    lookup.readTimeout = 30_000
    lookup.setRequestProperty("Authorization", "Bearer ${state.deviceToken}")
    val code = lookup.responseCode
    // error throws IllegalStateException, which sync catches and records as failed.
    if (code != HttpURLConnection.HTTP_OK) error("download lookup failed: HTTP $code")
    val payload = JSONObject(lookup.inputStream.bufferedReader().use { it.readText() })
    // The server's checksum takes precedence; the payload's value is used only when the server
    // sends none.
    val checksum = payload.optString("checksum").ifEmpty { fallbackChecksum }
    if (checksum.isEmpty()) error("no checksum for content $contentId")

    // This second request is sent without the Authorization header.
    val download = URL(payload.getString("url")).openConnection() as HttpURLConnection
    download.connectTimeout = 15_000
    download.readTimeout = 120_000
    if (download.responseCode != HttpURLConnection.HTTP_OK) {
        error("download failed: HTTP ${download.responseCode}")
    }
    // Writes straight over any existing target file.
    download.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }

    // The comparison ignores case, and a mismatching file is deleted so sync's skip check cannot
    // later find it.
    if (!sha256(target).equals(checksum, ignoreCase = true)) {
        target.delete()
        error("checksum mismatch")
    }
}

/**
 * Reads in 64 KiB chunks so the file is never held whole in memory, returning 64 lowercase hex
 * characters, two per digest byte.
 */
fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
