/*
 * Posts provisioning stages to the server as JSON over HTTP. Beacon.report reads the server URL
 * and enrollment token from AgentState, gives up early if either is missing, and otherwise builds
 * a send lambda that posts the stage, device model, OS and agent version and detail to the beacon
 * endpoint, either inline or on its own thread.
 */
package mdm.simplifyd.systems

import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Reports provisioning progress stages to the server. Failures are logged and
 * never affect provisioning.
 */
object Beacon {
    const val STAGE_PROVISIONING_MODE = "provisioning_mode"
    const val STAGE_ADMIN_ENABLED = "admin_enabled"
    const val STAGE_POLICY_COMPLIANCE = "policy_compliance"
    const val STAGE_PROVISIONING_COMPLETE = "provisioning_complete"

    fun report(context: Context, stage: String, detail: String = "", blocking: Boolean = false) {
        val state = AgentState(context)
        val serverUrl = state.serverUrl
        val token = state.enrollmentToken
        // A skipped beacon is not queued or retried; only a later report call can send that stage.
        if (serverUrl.isEmpty() || token.isEmpty()) {
            Log.w("MdmAgent", "beacon $stage skipped: no server url or token stored yet")
            return
        }
        // blocking=true sends on the calling thread with a short 4s timeout;
        // otherwise it goes out from a daemon thread with a 10s timeout.
        val send = {
            try {
                val body = JSONObject()
                    .put("enrollmentToken", token)
                    .put("stage", stage)
                    .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    .put("osVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    .put("agentVersion", BuildConfig.VERSION_NAME)
                    .put("detail", detail)
                val timeoutMs = if (blocking) 4000 else 10000
                // trimEnd('/') means both "base/" and "base" give a single slash before the path.
                val conn = (URL("${serverUrl.trimEnd('/')}/api/v1/provisioning/beacon")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode makes the request complete; every status is only logged, so
                // non-2xx responses are not treated as failures.
                Log.i("MdmAgent", "beacon $stage -> HTTP ${conn.responseCode}")
                conn.disconnect()
            } catch (e: Throwable) {
                Log.w("MdmAgent", "beacon $stage failed: ${e.message}")
            }
        }
        if (blocking) send() else thread(isDaemon = true, name = "mdm-beacon-$stage") { send() }
    }
}
