package mdm.simplifyd.systems

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

private const val PREFS_NAME = "mdm_content"
private const val STATE_SYNCED = "synced"
private const val STATE_DOWNLOADING = "downloading"
private const val STATE_FAILED = "failed"

/** Downloads one content item into [target] and verifies its sha256. */
fun fetchContent(state: AgentState, contentId: String, fallbackChecksum: String, target: File) {
    // The lookup returns JSON that holds the real file URL and, optionally, its checksum. Only
    // this request carries the device bearer token.
    val lookup = URL("${state.serverUrl.trimEnd('/')}/api/v1/device/content/$contentId/download")
        .openConnection() as HttpURLConnection
    lookup.connectTimeout = 15_000
    lookup.readTimeout = 30_000
    lookup.setRequestProperty("Authorization", "Bearer ${state.deviceToken}")
    val code = lookup.responseCode
    if (code != HttpURLConnection.HTTP_OK) error("download lookup failed: HTTP $code")
    val payload = JSONObject(lookup.inputStream.bufferedReader().use { it.readText() })
    // A checksum from the server wins. The caller's value is used only when the server's is absent
    // or empty.
    val checksum = payload.optString("checksum").ifEmpty { fallbackChecksum }
    if (checksum.isEmpty()) error("no checksum for content $contentId")

    val download = URL(payload.getString("url")).openConnection() as HttpURLConnection
    download.connectTimeout = 15_000
    download.readTimeout = 120_000
    if (download.responseCode != HttpURLConnection.HTTP_OK) {
        error("download failed: HTTP ${download.responseCode}")
    }
    download.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }

    // Comparison ignores case because sha256 yields lowercase hex and the expected value may be
    // uppercase. On mismatch, the file is deleted so no unverified content is kept.
    if (!sha256(target).equals(checksum, ignoreCase = true)) {
        target.delete()
        error("checksum mismatch")
    }
}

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
