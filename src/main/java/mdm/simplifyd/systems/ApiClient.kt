/*
 * Sends JSON POST requests to the device API and keeps the resulting credentials in the shared
 * AgentState. enroll must succeed first: it trades the one-time enrollment token for a device
 * token and id, which checkin and ackCommand then send as a Bearer header. Every call goes through
 * post, which throws ApiException on any status of 400 or above.
 */
package mdm.simplifyd.systems

import android.location.Location
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for the device-facing API, built on HttpURLConnection. */
class ApiClient(private val state: AgentState) {

    class ApiException(val code: Int, message: String, val body: String = "") : IOException(message) {
        /**
         * Uses the body's non-empty "error" field when the body parses as JSON; otherwise it falls
         * back to the first 120 characters of the body, or "HTTP 503" when the body is empty.
         */
        val reason: String get() = try { JSONObject(body).optString("error").takeIf { it.isNotEmpty() } } catch (e: Throwable) { null } ?: body.take(120).ifEmpty { "HTTP $code" }
    }

    /** Exchange the enrollment token for device credentials. */
    fun enroll(serial: String): JSONObject {
        val body = JSONObject()
            .put("enrollmentToken", state.enrollmentToken)
            .put("serial", serial)
            .put("model", Build.MANUFACTURER + " " + Build.MODEL)
            .put("platform", "android")
            .put("osVersion", "Android " + Build.VERSION.RELEASE)
            .put("agentVersion", BuildConfig.VERSION_NAME)
        // auth is false because no device token exists until this response is stored.
        val res = post("/api/v1/enroll", body, auth = false)
        // If either field is missing, getString throws before clearEnrollmentToken runs, so the
        // enrollment token is kept for another attempt; a missing device id still leaves the new
        // token stored.
        state.deviceToken = res.getString("deviceToken")
        state.deviceId = res.getJSONObject("device").getString("id")
        state.clearEnrollmentToken()
        storePushConfig(res)
        return res
    }

    /** Store the FCM config from an enroll/checkin response; values already set are kept. */
    fun storePushConfig(res: JSONObject) {
        // Without a "push" object, the stored push settings are left untouched.
        val push = res.optJSONObject("push") ?: return
        // optString yields an empty string for a missing key, so such a field stays empty and can
        // be filled by a later response.
        if (state.fcmProjectId.isEmpty()) state.fcmProjectId = push.optString("projectId")
        if (state.fcmApplicationId.isEmpty()) state.fcmApplicationId = push.optString("applicationId")
        if (state.fcmApiKey.isEmpty()) state.fcmApiKey = push.optString("apiKey")
    }

    /** Check in: telemetry, the local policy posture, the app-inventory hash, the
     *  integrity token, any agent update report and the app report. Returns the
     *  server's response. */
    fun checkin(
        battery: Int,
        storageUsed: Int,
        findings: JSONArray,
        location: Location? = null,
        contentState: JSONArray? = null,
        appUsage: JSONArray? = null,
        appsHash: String = "",
        appState: JSONArray? = null,
        agentUpdate: JSONObject? = null,
        inventory: JSONObject? = null,
        integrityToken: String = "",
    ): JSONObject {
        // Optional inputs are left out of the body entirely rather than sent as null or empty
        // values.
        val body = JSONObject()
            .put("battery", battery).put("storageUsed", storageUsed)
            .put("agentVersion", BuildConfig.VERSION_NAME)
            .put("policyHash", state.policyHash)   // hash of the applied policy
            .put("policyFindings", findings)        // per-rule posture snapshot
        if (location != null) body.put("latitude", location.latitude).put("longitude", location.longitude)
        // Report the push registration token only once it has been obtained.
        if (state.pushToken.isNotEmpty()) body.put("pushToken", state.pushToken)
        // An empty array is treated like null and omitted.
        contentState?.takeIf { it.length() > 0 }?.let { body.put("contentState", it) }
        appUsage?.takeIf { it.length() > 0 }?.let { body.put("appUsage", it) }
        if (appsHash.isNotEmpty()) body.put("appsHash", appsHash)
        appState?.takeIf { it.length() > 0 }?.let { body.put("appState", it) }
        if (agentUpdate != null) body.put("agentUpdate", agentUpdate)
        if (inventory != null) body.put("inventory", inventory)
        if (integrityToken.isNotEmpty()) body.put("integrityToken", integrityToken)
        return post("/api/v1/device/checkin", body, auth = true)
    }

    /** Ack a queued command with its result. */
    fun ackCommand(id: String, ok: Boolean, result: JSONObject) {
        val body = JSONObject().put("status", if (ok) "acked" else "failed").put("result", result)
        // The response body is ignored; an error status still throws from post.
        post("/api/v1/device/commands/$id/ack", body, auth = true)
    }

    private fun post(path: String, body: JSONObject, auth: Boolean): JSONObject {
        val url = URL(state.serverUrl.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            if (auth) setRequestProperty("Authorization", "Bearer ${state.deviceToken}")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // errorStream can be null, so the text falls back to an empty string.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            if (code >= 400) throw ApiException(code, "HTTP $code: $text", text)
            // A successful reply must be a JSON object; an empty body makes JSONObject throw.
            return JSONObject(text)
        } finally {
            // Runs on success and on every exception path.
            conn.disconnect()
        }
    }
}
