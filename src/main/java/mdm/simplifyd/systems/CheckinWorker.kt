package mdm.simplifyd.systems

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Looper
import android.os.StatFs
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Enroll if needed, then report in and reconcile against the server's desired state. */
class CheckinWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val agentState = AgentState(applicationContext)
        if (agentState.serverUrl.isEmpty()) {
            return Result.failure()
        }

        val api = ApiClient(agentState)
        return try {
            if (!agentState.enrolled) {
                if (agentState.enrollmentToken.isEmpty()) {
                    return Result.failure()
                }
                // The enrolled flag is checked again under the lock, so a second overlapping run
                // that waited here does not enroll a second time.
                enrollMutex.withLock {
                    if (!agentState.enrolled) {
                        api.enroll(DeviceIdentity.serial(applicationContext))
                        Log.i("MdmAgent", "enrolled as device ${agentState.deviceId}")
                    }
                }
            }

            Push.ensureInitialized(applicationContext, agentState)
            val updater = AgentUpdater(applicationContext)
            updater.finishPending(agentState)

            val enforcer = PolicyEnforcer(applicationContext)
            val appSync = AppSync(applicationContext)

            // Precise mode requests a fresh fix and falls back to the last
            // known one; the default uses the last known fix only.
            val location = if (!agentState.preciseLocation) location()
                else currentLocation() ?: location()
            val report = Inventory.report(applicationContext)
            // Evidence of location freshness travels with the inventory.
            location?.let {
                report.put("locationAt", Instant.ofEpochMilli(it.time).toString())
                if (it.hasAccuracy()) {
                    report.put("locationAccuracyM", it.accuracy.toDouble())
                }
            }
            // If this call throws, the integrity token is not cleared below and is sent again on
            // the retry.
            val response = api.checkin(
                battery(),
                storageUsedPercent(),
                enforcer.lastFindings(),
                location,
                ContentSync(applicationContext).report(),
                Usage.report(applicationContext),
                appSync.hash,
                appSync.report(),
                AgentUpdater.report(agentState),
                report,
                // Integrity token from an earlier acquisition, if any.
                agentState.integrityToken,
            )
            // The integrity token is sent once, then cleared.
            agentState.integrityToken = ""
            api.storePushConfig(response)

            response.optJSONObject("policy")?.let { desired ->
                val serverHash = desired.getString("hash")
                if (serverHash != agentState.policyHash) {
                    // New policy to apply.
                    val controls = desired.getJSONObject("controls")
                    enforcer.apply(controls)
                    // The hash and controls are stored only after apply returns, so a throwing
                    // apply leaves the old hash and the new policy is tried again next run.
                    agentState.policyHash = serverHash
                    agentState.policyControls = controls.toString()
                } else {
                    // Unchanged: reconcile against the stored controls.
                    runCatching { JSONObject(agentState.policyControls) }
                        .onSuccess { contents -> enforcer.reconcile(contents) }
                }
            }

            // Adopt the desired app set when it changed; reconcile on every check-in.
            response.optJSONObject("apps")?.let { desired ->
                val serverHash = desired.getString("hash")
                val items = desired.optJSONArray("items")
                // A changed hash with no items array is ignored; reconcile still runs.
                if (serverHash != appSync.hash && items != null) {
                    appSync.update(serverHash, items)
                }
            }
            // Runs even when the response has no apps section.
            appSync.reconcile()

            // Run any queued commands and acknowledge each.
            var runAgain = false
            response.optJSONArray("commands")?.let { commands ->
                val handler = CommandHandler(applicationContext)
                for (i in 0 until commands.length()) {
                    val cmd = commands.getJSONObject(i)
                    // A command without a type or id throws, ending the loop and the run with a
                    // retry; earlier commands in the list have already been acknowledged.
                    val type = cmd.getString("type")
                    // WIPE is acknowledged before it runs.
                    if (type.equals("WIPE", ignoreCase = true)) {
                        // The ack always reports success with an empty result, and the outcome of
                        // the wipe is never reported.
                        api.ackCommand(cmd.getString("id"), true, JSONObject())
                        handler.execute(type)
                        continue
                    }
                    // A missing payload becomes an empty object, never null.
                    val payload = cmd.optJSONObject("payload") ?: JSONObject()
                    val outcome = handler.execute(type, payload)
                    api.ackCommand(cmd.getString("id"), outcome.ok, outcome.result)
                    if (outcome.checkinAgain) runAgain = true
                }
            }

            // Integrity challenge: fetch a Play Integrity token and check in
            // again to send it.
            response.optJSONObject("integrity")?.let { challenge ->
                PlayIntegrity.token(applicationContext, challenge)?.let { token ->
                    agentState.integrityToken = token
                    runAgain = true
                }
            }
            // A follow-up is queued as separate work rather than repeated inside this run.
            if (runAgain) Checkin.scheduleNow(applicationContext)

            // Hand the agent section to the updater.
            response.optJSONObject("agent")?.let {
                updater.consider(it, agentState)
            }
            Result.success()
        } catch (e: ApiClient.ApiException) {
            Log.w("MdmAgent", "checkin rejected: ${e.message}")
            // A 401 fails the work instead of retrying.
            if (e.code == 401) Result.failure() else Result.retry()
        } catch (e: Exception) {
            Log.w("MdmAgent", "checkin failed: ${e.message}")
            // Any other failure, including a response missing a required field, is retried.
            Result.retry()
        }
    }

    private fun battery(): Int {
        val manager = applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    private fun storageUsedPercent(): Int {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Guards the division below against a zero total.
        if (stat.totalBytes == 0L) return 0
        val used = stat.totalBytes - stat.availableBytes
        // Multiplying before dividing keeps integer precision, e.g. 64 GB total with 16 GB
        // available gives 48 * 100 / 64 = 75.
        return (used * 100 / stat.totalBytes).toInt()
    }

    // Precise location: try GPS, then network, taking the first fix that
    // arrives within the timeout (null leaves the cached fix to be used).
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(): Location? {
        val manager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // A provider whose status check throws is treated as disabled.
            if (!runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)) continue
            // Each provider gets up to 20 seconds, so two enabled providers can take 40 seconds.
            val fix = withTimeoutOrNull(FIX_TIMEOUT_MS) {
                suspendCancellableCoroutine<Location?> { cont ->
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val signal = CancellationSignal()
                            // A timeout cancels the coroutine, which cancels the pending request.
                            cont.invokeOnCancellation { signal.cancel() }
                            manager.getCurrentLocation(
                                provider, signal, applicationContext.mainExecutor
                            ) { cont.resume(it) }
                        } else {
                            singleUpdate(manager, provider, cont)
                        }
                    } catch (e: SecurityException) {
                        // A denied request yields null so the next provider is tried.
                        cont.resume(null)
                    }
                }
            }
            if (fix != null) return fix
        }
        return null
    }

    private fun singleUpdate(
        manager: LocationManager, provider: String, cont: CancellableContinuation<Location?>
    ) {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Only the first fix is used, so the listener is removed before resuming.
                manager.removeUpdates(this)
                // The timeout may already have cancelled the continuation.
                if (cont.isActive) cont.resume(location)
            }
            // Remaining callbacks are no-ops.
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // On timeout the listener is removed so it does not outlive this run.
        cont.invokeOnCancellation { manager.removeUpdates(listener) }
        // Callbacks go to the main looper, since the worker thread need not have one.
        manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
    }

    @SuppressLint("MissingPermission")
    private fun location(): Location? {
        return try {
            val manager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // One last-known fix per provider; the newest wins.
            manager.allProviders
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    companion object {
        /** Guards first enrollment across overlapping work runs. */
        internal val enrollMutex = Mutex()
    }
}

/**
 * How long each provider gets to deliver a fresh fix: 20 seconds.
 */
private const val FIX_TIMEOUT_MS = 20_000L
