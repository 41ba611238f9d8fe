/*
 * Robolectric tests of the check-in work against a test server whose routes map a request path to
 * a lambda that returns a status code and a JSON body. Each test sets the agent's stored state,
 * runs one or more check-ins and then inspects the recorded request bodies, the auth header, the
 * stored state and the WorkManager state. Together they cover enrolling on the first run, what a
 * report carries, which HTTP failures retry and which fail, and the optional push token, integrity
 * token and app usage fields that appear only after the server or the device supplies them.
 */
package mdm.simplifyd.systems

import android.app.usage.UsageStatsManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import androidx.work.WorkInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

class CheckinTest : AgentTestBase() {

    @Test
    fun firstCheckinEnrollsThenReports() {
        state.enrollmentToken = "enroll-1"
        server.routes["/api/v1/enroll"] = {
            200 to JSONObject().put("deviceToken", "tok-9").put("device", JSONObject().put("id", "dev-9"))
                .put("push", JSONObject().put("projectId", "p").put("applicationId", "a").put("apiKey", "k"))
        }
        assertEquals(WorkInfo.State.SUCCEEDED, checkin().state)
        val enroll = server.bodies("/api/v1/enroll").single()
        assertEquals("enroll-1", enroll.getString("enrollmentToken"))
        assertEquals(DeviceIdentity.serial(app), enroll.getString("serial"))
        assertEquals("tok-9", state.deviceToken)
        assertEquals("dev-9", state.deviceId)
        // The enrollment token is emptied only after the enrollment succeeds. The rejected case
        // below shows it is kept on a 401.
        assertEquals("", state.enrollmentToken)
        assertEquals("p", state.fcmProjectId)
        // The last request, the report, authenticates with the device token the enrollment
        // returned, not with the enrollment token.
        assertEquals("Bearer tok-9", server.requests.last().auth)
        // The push config came with enrollment, so the first check-in carries the token already.
        assertEquals(state.pushToken, server.checkins().single().getString("pushToken"))
    }

    @Test
    fun rejectedEnrollmentTokenFailsTheWorkAndIsKept() {
        state.enrollmentToken = "enroll-1"
        server.routes["/api/v1/enroll"] = { 401 to JSONObject().put("error", "unknown enrollment token") }
        // A 401 from the enrollment ends the work as FAILED rather than leaving it ENQUEUED for a
        // retry.
        assertEquals(WorkInfo.State.FAILED, checkin().state)
        assertEquals("enroll-1", state.enrollmentToken)
        assertFalse(state.enrolled)
        // A failed enrollment sends no check-in at all.
        assertTrue(server.checkins().isEmpty())
    }

    @Test
    fun reportCarriesTheDeviceState() {
        enroll()
        // The shadow battery capacity of 64 is expected verbatim as the report's battery field.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        // Location time is 1_000 ms, which the report must carry as an ISO-8601 UTC instant one
        // second after the epoch in inventory.locationAt.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.0; longitude = 4.0; time = 1_000 })
        AppSync(app).record("com.example.notes", "2.1", APP_STATE_INSTALLED, "")
        checkin()
        val body = server.checkins().single()
        assertEquals("Bearer device-token", server.requests.last().auth)
        assertEquals(64, body.getInt("battery"))
        assertEquals(52.0, body.getDouble("latitude"), 0.0)
        assertEquals("1970-01-01T00:00:01Z", body.getJSONObject("inventory").getString("locationAt"))
        assertFalse(body.getJSONObject("inventory").getBoolean("compromised"))
        assertEquals("com.example.notes", body.getJSONArray("appState").getJSONObject(0).getString("packageId"))
        assertEquals("1.10.2", body.getString("agentVersion"))
        // These optional fields appear only when something asked for them: push config from the
        // server, usage stats on the device, an integrity challenge, or an agent update.
        assertFalse(body.has("pushToken") || body.has("appUsage") || body.has("integrityToken") || body.has("agentUpdate"))
    }

    @Test
    fun unauthorizedFailsAndOtherErrorsRetry() {
        enroll()
        server.routes["/api/v1/device/checkin"] = { 500 to JSONObject().put("error", "busy") }
        val retried = checkin()
        // A 500 leaves the work ENQUEUED with runAttemptCount 1, meaning WorkManager will retry
        // it.
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)
        server.routes["/api/v1/device/checkin"] = { 401 to JSONObject().put("error", "unknown device") }
        // The same work id is run again, now against a 401, and this time it ends FAILED instead
        // of retrying.
        assertEquals(WorkInfo.State.FAILED, run(retried.id).state)
    }

    @Test
    fun pushTokenFollowsTheServersPushConfig() {
        enroll()
        // The push config arrives only in the first check-in's response, so the token can first be
        // sent on the second check-in.
        server.answerCheckins(JSONObject().put("push", JSONObject().put("projectId", "fleet").put("applicationId", "1:2:android:3").put("apiKey", "key")))
        checkin()
        checkin()
        val (first, second) = server.checkins()
        assertFalse(first.has("pushToken"))
        assertTrue(state.pushToken.isNotEmpty())
        assertEquals(state.pushToken, second.getString("pushToken"))
    }

    @Test
    fun integrityChallengeIsAnsweredOnceByAFollowUp() {
        enroll()
        server.answerCheckins(JSONObject().put("integrity", JSONObject().put("nonce", "n-1").put("cloudProjectNumber", 42)))
        checkin()
        // Answering the challenge queues a one-off unique "mdm-checkin-now" run. Running it
        // produces the middle of the three recorded check-ins.
        run(unique("mdm-checkin-now")) // the follow-up the agent queued
        checkin()
        val (challenged, followUp, after) = server.checkins()
        assertFalse(challenged.has("integrityToken"))
        // In this test environment the integrityToken value parses as JSON that echoes the nonce,
        // the project number and the package name, so the test can check what the request was
        // built from.
        val token = JSONObject(followUp.getString("integrityToken"))
        assertEquals("n-1", token.getString("nonce"))
        assertEquals(42, token.getLong("cloudProjectNumber"))
        assertEquals(app.packageName, token.getString("packageName"))
        // The token goes out once. The regular check-in after the follow-up carries none.
        assertFalse(after.has("integrityToken"))
    }

    @Test
    fun incompleteIntegrityChallengeSendsNothing() {
        enroll()
        // The challenge lacks cloudProjectNumber, so no token is stored and no follow-up is left
        // pending.
        server.answerCheckins(JSONObject().put("integrity", JSONObject().put("nonce", "n-1")))
        checkin()
        assertEquals("", state.integrityToken)
        // all on an empty list is true, so this also holds when no follow-up was queued at all.
        assertTrue(wm.getWorkInfosForUniqueWork("mdm-checkin-now").get().all { it.state.isFinished })
    }

    @Test
    fun appUsageListsTheAppsUsedInTheLastDay() {
        enroll()
        checkin()
        // Without usage stats on the device, the report has no appUsage key.
        assertFalse(server.checkins().single().has("appUsage"))
        val now = System.currentTimeMillis()
        // One package last used 60 s ago, within the last day, with 90_000 ms in the foreground.
        // The report must pass that figure through as foregroundMs.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName("com.example.notes").setTotalTimeInForeground(90_000)
                .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now - 1_000).setLastTimeUsed(now - 60_000).build())
        checkin()
        val usage = server.checkins().last().getJSONArray("appUsage").getJSONObject(0)
        assertEquals("com.example.notes", usage.getString("packageId"))
        assertEquals(90_000, usage.getLong("foregroundMs"))
    }
}
