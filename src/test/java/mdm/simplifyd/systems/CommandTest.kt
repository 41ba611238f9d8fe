/*
 * Tests of remote commands: a batch delivered in one check-in response, and the selective wipe,
 * remote view consent and content sync handlers driven directly. The batch test records every ack
 * request by the command id taken from its path and checks order, failure statuses, per-command
 * results and side effects. Side effects include the wipe counter on the DevicePolicyManager
 * shadow, files under filesDir/content, started activities and the queued follow-up check-in. The
 * consent test drives RemoteConsentActivity's dialog through the main looper. The content sync
 * test counts server requests to show that a repeated version is not fetched again.
 */
package mdm.simplifyd.systems

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class CommandTest : AgentTestBase() {

    /**
     * The payload key is added only when a payload is given, so commands such as LOCK carry none.
     */
    private fun command(id: String, type: String, payload: JSONObject? = null) =
        JSONObject().put("id", id).put("type", type).apply { payload?.let { put("payload", it) } }

    @Test
    fun eachCommandRunsAndIsAcked() {
        enroll()
        server.serve("handbook", "read me".toByteArray())
        // -1 stays only if the c3 ack route is never hit, which would fail the later check for 0.
        var wipesWhenAcked = -1L
        // Reads the wipe counter at the moment the WIPE ack arrives. The expected 0, against 1
        // afterwards, shows the ack is sent before the wipe runs.
        server.routes["/api/v1/device/commands/c3/ack"] = {
            wipesWhenAcked = shadowOf(dpm).wipeCalledTimes
            200 to JSONObject()
        }
        server.answerCheckins(JSONObject().put("commands", JSONArray()
            .put(command("c1", "LOCK"))
            .put(command("c2", "SYNC"))
            .put(command("c3", "WIPE"))
            .put(command("c4", "RESTART"))
            .put(command("c5", "SELECTIVE_WIPE", JSONObject().put("packages", JSONArray().put("com.example.notes").put(app.packageName))))
            .put(command("c6", "LOST_MODE", JSONObject().put("message", "call us")))
            .put(command("c7", "LOST_MODE_EXIT"))
            .put(command("c8", "REMOTE_VIEW", JSONObject().put("url", "https://view/1").put("requestedBy", "Sam")))
            .put(command("c9", "INSTALL_APP"))
            .put(command("c10", "SYNC_CONTENT", JSONObject().put("contentId", "handbook")))
            .put(command("c11", "REMOTE_VIEW"))
            .put(command("c12", "FLY"))))
        checkin()
        val acks = server.requests.filter { it.path.endsWith("/ack") }
            .associate { it.path.split("/")[5] to it.json }
        assertEquals((1..12).map { "c$it" }, acks.keys.toList())
        // Only REMOTE_VIEW without a payload (c11) and the unknown type FLY fail. Every other
        // command, the unknown one included, is still acked.
        assertEquals(listOf("c11", "c12"), acks.filterValues { it.getString("status") == "failed" }.keys.toList())
        assertEquals("unknown command: FLY", acks.getValue("c12").getJSONObject("result").getString("error"))
        assertEquals(0L, wipesWhenAcked)
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)
        assertEquals("data-cleared", acks.getValue("c5").getJSONObject("result").getString("com.example.notes"))
        // The agent's own package in the SELECTIVE_WIPE list gets no entry in the result.
        assertFalse(acks.getValue("c5").getJSONObject("result").has(app.packageName))
        assertEquals("queued", acks.getValue("c9").getJSONObject("result").getString("state"))
        assertEquals("read me", File(app.filesDir, "content/handbook").readText())
        // REMOTE_VIEW opens a consent screen first, carrying requestedBy, rather than the URL
        // itself.
        val consent = shadowOf(app).nextStartedActivity
        assertEquals(RemoteConsentActivity::class.java.name, consent.component?.className)
        assertEquals("Sam", consent.getStringExtra("requestedBy"))
        // SYNC and INSTALL_APP ask for a follow-up check-in.
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, wm.getWorkInfoById(unique("mdm-checkin-now")).get()!!.state)
    }

    @Test
    fun selectiveWipeUninstallLiftsTheBlockAndSendsItsResultToTheAgentOnly() {
        enroll()
        dpm.setUninstallBlocked(admin, "com.example.notes", true)
        val wipe = CommandHandler(app).execute("SELECTIVE_WIPE",
            JSONObject().put("uninstall", true).put("packages", JSONArray().put("com.example.notes")))
        // With uninstall true, the per-package result is "uninstall-requested" instead of
        // "data-cleared", and the uninstall block is lifted first.
        assertEquals("uninstall-requested", wipe.result.getString("com.example.notes"))
        assertFalse(dpm.isUninstallBlocked(admin, "com.example.notes"))
        // FLAG_NO_CREATE makes getBroadcast return null unless a matching UNINSTALL_RESULT
        // PendingIntent already exists, which shows the handler registered one scoped to the
        // agent's package.
        assertNotNull(PendingIntent.getBroadcast(app, 0, Intent("mdm.simplifyd.systems.UNINSTALL_RESULT")
            .setPackage(app.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
    }

    @Test
    fun remoteViewAsksNamingWhoAsksAndAllowOpensTheUrl() {
        RemoteConsentActivity.start(app, "https://view/1", "Sam")
        val started = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(RemoteConsentActivity::class.java, started).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog message begins with the requester's name followed by a space.
        assertTrue(shadowOf(dialog).message.startsWith("Sam "))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs what the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://view/1", opened.dataString)

        // An empty requestedBy must not leave a leading space in the message.
        val plain = Robolectric.buildActivity(RemoteConsentActivity::class.java, Intent(started).putExtra("requestedBy", "")).setup().get()
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(asked).message.startsWith(" "))
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Denying finishes the activity and starts nothing.
        assertTrue(plain.isFinishing)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun contentSyncSkipsARepeatAndRefusesPathsOutsideItsDir() {
        enroll()
        server.serve("handbook", "v1".toByteArray())
        val sync = ContentSync(app)
        val payload = JSONObject().put("contentId", "handbook").put("version", 2)
        assertTrue(sync.sync(payload, state).ok)
        // The request count after the first sync. The repeat with the same contentId and version
        // must not add any request.
        val fetched = server.requests.size
        assertTrue(sync.sync(payload, state).ok)
        assertEquals(fetched, server.requests.size)
        assertEquals("synced", sync.report().getJSONObject(0).getString("state"))

        // A contentId that climbs out of the content directory is refused before any fetch.
        val outside = sync.sync(JSONObject().put("contentId", "../escape"), state)
        assertFalse(outside.ok)
        assertEquals("invalid contentId", outside.result.getString("error"))

        // Content served with checksum "00" fails to sync, leaves no file behind and is reported
        // as "failed".
        server.serve("bad", "v1".toByteArray(), checksum = "00")
        assertFalse(sync.sync(JSONObject().put("contentId", "bad"), state).ok)
        assertFalse(File(app.filesDir, "content/bad").exists())
        assertEquals("failed", sync.report().let { r -> (0 until r.length()).map { r.getJSONObject(it) } }
            .single { it.getString("contentId") == "bad" }.getString("state"))
    }
}
