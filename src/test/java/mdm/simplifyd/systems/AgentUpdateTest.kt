/*
 * Tests the agent's self-update path. An offer in the check-in answer is downloaded from the test
 * server, checked by SHA-256, and installed with DISALLOW_INSTALL_APPS lifted. The next check-in
 * then judges it by comparing the running version code with the target. Other tests cover the
 * battery floor, the attempt limit per target and the enrolled flag. As the assertions show, the
 * running agent here is 1.10.2, version code 18.
 */
package mdm.simplifyd.systems

import android.os.BatteryManager
import android.os.UserManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AgentUpdateTest : AgentTestBase() {
    private val restrictions get() = app.getSystemService(UserManager::class.java)

    /**
     * An offer for version code 19, named 1.11.0, served at /files/agent, with minBattery 0 and no
     * unmetered network required unless a test says otherwise.
     */
    private fun offer(sha256: String, minBattery: Int = 0) = JSONObject().put("versionCode", 19)
        .put("versionName", "1.11.0").put("url", "${server.url}/files/agent").put("sha256", sha256)
        .put("minBattery", minBattery).put("requireUnmetered", false)

    /**
     * Sets the battery capacity percentage that the updater compares with minBattery.
     */
    private fun battery(level: Int) = shadowOf(app.getSystemService(BatteryManager::class.java))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level)

    @Test
    fun offerInstallsWithRestrictionsLiftedAndTheNextCheckinJudgesIt() {
        enroll()
        battery(80)
        // The restriction is set so the test can see it lifted during the install and restored
        // afterwards.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS)
        val apk = apk(app.packageName, 19, "1.11.0")
        server.routes["/files/agent"] = { 200 to apk }
        server.answerCheckins(JSONObject().put("agent", offer(sha256(apk))))
        checkin()
        assertEquals("installing", state.updateState)
        assertEquals("1.11.0", state.updateTarget)
        // The lifted restriction names are kept in AgentState, so a later run can put them back.
        assertEquals(UserManager.DISALLOW_INSTALL_APPS, state.updateLiftedRestrictions)
        assertFalse(restrictions.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))

        // The update would restart the agent as 19; still running 18, the next check-in judges it failed.
        checkin()
        assertTrue(restrictions.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
        val report = server.checkins().last().getJSONObject("agentUpdate")
        assertEquals("failed", report.getString("state"))
        // The detail names the running version, 1.10.2, which is not the target.
        assertEquals("install did not take effect; still 1.10.2", report.getString("detail"))
        assertEquals("1.11.0", report.getString("target"))
        // One attempt is counted against target 1.11.0.
        assertEquals(1, state.updateAttempts)
    }

    @Test
    fun finishPendingJudgesByVersionCodeAndClearsOnlyThePendingRecord() {
        state.updateTarget = "1.10.2"
        // Version code 18 equals the running agent's, so finishPending judges the update done and
        // resets the attempts.
        state.updateTargetCode = 18
        state.updateAttempts = 2
        AgentUpdater(app).finishPending(state)
        assertEquals("updated", state.updateState)
        assertEquals(0, state.updateAttempts)
        assertEquals("1.10.2", state.updateTarget)
        assertEquals(0, state.updateTargetCode)

        state.updateDetail = "kept"
        state.updateAttempts = 1
        state.clearPendingUpdate()
        AgentUpdater(app).finishPending(state) // nothing pending: nothing judged
        assertEquals("updated", state.updateState)
        assertEquals("kept", state.updateDetail)
        assertEquals(1, state.updateAttempts)
    }

    @Test
    fun lowBatteryDefersTheOffer() {
        battery(10)
        // Battery 10 is below the floor of 50, so nothing is downloaded and no report exists. The
        // sha256 plays no part here.
        AgentUpdater(app).consider(offer("00", minBattery = 50), state)
        assertTrue(server.requests.isEmpty())
        assertNull(AgentUpdater.report(state))
    }

    @Test
    fun aTargetThatKeepsFailingIsDroppedAfterItsAttemptsAndANewTargetIsTried() {
        battery(80)
        // The served bytes never match sha256 "00", so every download fails its checksum.
        server.routes["/files/agent"] = { 200 to "not the agent".toByteArray() }
        val downloads = { server.requests.count { it.path == "/files/agent" } }
        AgentUpdater(app).consider(offer("00"), state)
        assertEquals("failed", state.updateState)
        assertEquals("checksum mismatch", state.updateDetail)
        assertEquals("1.11.0", state.updateTarget)
        assertEquals(1, state.updateAttempts)

        // One call plus MAX_UPDATE_ATTEMPTS repeats would make one download more than the count
        // asserted next, so the last repeat was refused without downloading.
        repeat(MAX_UPDATE_ATTEMPTS) { AgentUpdater(app).consider(offer("00"), state) }
        assertEquals(MAX_UPDATE_ATTEMPTS, downloads())
        assertEquals(MAX_UPDATE_ATTEMPTS, state.updateAttempts)

        // A new version code resets the count: it is downloaded once more and its attempts start
        // at 1.
        AgentUpdater(app).consider(offer("00").put("versionCode", 20).put("versionName", "1.12.0"), state)
        assertEquals(MAX_UPDATE_ATTEMPTS + 1, downloads())
        assertEquals("1.12.0", state.updateTarget)
        assertEquals(1, state.updateAttempts)
    }

    @Test
    fun enrolledFollowsTheDeviceToken() {
        assertFalse(state.enrolled)
        // A fresh AgentState sees the committed token.
        state.deviceToken = "t"
        assertTrue(AgentState(app).enrolled)
    }
}
