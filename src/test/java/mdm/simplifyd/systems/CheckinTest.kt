package mdm.simplifyd.systems

import androidx.work.WorkInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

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
        assertTrue(enroll.getString("serial").isNotEmpty())
        assertEquals("dev-9", state.deviceId)
        assertEquals("", state.enrollmentToken)
        val checkin = server.requests.last()
        assertEquals("Bearer tok-9", checkin.auth)
        println(checkin.body)
    }
}
