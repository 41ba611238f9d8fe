/*
 * Tests managed app installs driven by check-ins. The server's apps set, identified by a hash, is
 * stored by AppSync and reconciled into per-package install works named mdm-install-<package>. The
 * results are reported back with the APP_STATE_* values. Private APKs come from the test server by
 * content id. Play apps are only prompted with a notification, then followed as the user installs
 * or removes them. One test checks that the agent refuses to install over its own package.
 */
package mdm.simplifyd.systems

import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppInstallTest : AgentTestBase() {
    /**
     * A forced install of com.example.notes 2.1 from content notes-apk, with one managed config
     * key, server.
     */
    private val notes = JSONObject().put("packageId", "com.example.notes").put("version", "2.1")
        .put("contentId", "notes-apk").put("installMode", "forced").put("managedConfig", JSONObject().put("server", "https://n"))

    /**
     * Wraps the items with the set's hash in the check-in answer's apps object.
     */
    private fun apps(hash: String, vararg items: JSONObject) =
        JSONObject().put("apps", JSONObject().put("hash", hash).put("items", JSONArray(items.toList())))

    /**
     * Finds one package's entry in AppSync's report, or null when that package is not reported.
     */
    private fun appState(pkg: String) =
        AppSync(app).report().let { all -> (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.getString("packageId") == pkg } }

    @Test
    fun managedAppIsInstalledThenDroppedWhenItLeavesTheSet() {
        enroll()
        server.serve("notes-apk", apk("com.example.notes", 21, "2.1"))
        // The first check-in gets set a1 with notes, and the second gets set a2 with no apps.
        server.answerCheckins(apps("a1", notes), apps("a2"))
        checkin()
        // The check-in only queues the install; the work itself runs on the next line.
        assertEquals(APP_STATE_QUEUED, appState("com.example.notes")!!.getString("state"))
        assertEquals(WorkInfo.State.SUCCEEDED, run(unique("mdm-install-com.example.notes")).state)
        assertEquals("2.1", installedVersion(app, "com.example.notes"))
        assertEquals(APP_STATE_INSTALLED, appState("com.example.notes")!!.getString("state"))
        // A forced managed app is uninstall-blocked and receives its managedConfig as application
        // restrictions.
        assertTrue(dpm.isUninstallBlocked(admin, "com.example.notes"))
        assertEquals("https://n", dpm.getApplicationRestrictions(admin, "com.example.notes").getString("server"))

        checkin() // a2: the app left the set
        // Leaving the set lifts the uninstall block and drops the package from both the managed
        // list and the report.
        assertFalse(dpm.isUninstallBlocked(admin, "com.example.notes"))
        assertTrue(AppSync(app).managedPackages().isEmpty())
        assertNull(appState("com.example.notes"))
    }

    @Test
    fun checksumMismatchRetriesThenTheLastRunRecordsFailed() {
        enroll()
        // The served checksum 00ff does not match the APK, so every download fails verification.
        server.serve("notes-apk", apk("com.example.notes", 21, "2.1"), checksum = "00ff")
        AppSync(app).update("a1", JSONArray().put(notes))
        AppSync(app).reconcile()
        // A non-final attempt ends as ENQUEUED, a retry, and records the reason in the detail.
        assertEquals(WorkInfo.State.ENQUEUED, run(unique("mdm-install-com.example.notes")).state)
        assertEquals("retrying: checksum mismatch", appState("com.example.notes")!!.getString("detail"))
        assertNull(installedVersion(app, "com.example.notes"))

        // A worker built directly at attempt MAX_ATTEMPTS - 1 is the last allowed run: it returns
        // failure and records the failed state.
        val last = TestListenableWorkerBuilder<AppInstallWorker>(app)
            .setInputData(workDataOf(KEY_PACKAGE to "com.example.notes")).setRunAttemptCount(MAX_ATTEMPTS - 1).build()
        assertEquals(ListenableWorker.Result.failure(), last.startWork().get())
        assertEquals(APP_STATE_FAILED, appState("com.example.notes")!!.getString("state"))
        // A failed version waits before it is queued again.
        AppSync(app).reconcile()
        assertEquals(APP_STATE_FAILED, appState("com.example.notes")!!.getString("state"))
    }

    @Test
    fun theAgentNeverReplacesItself() {
        val spec = JSONObject().put("packageId", app.packageName).put("contentId", "agent")
        // The refusal comes before any download, so the server saw no request.
        val error = assertThrows(IllegalStateException::class.java) { AppInstaller(app).install(spec, state) }
        assertEquals("refusing to replace the agent", error.message)
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun playAppIsPromptedThenFollowsTheUser() {
        enroll()
        addPlayStore(app)
        // With source play there is no download; the agent prompts through the Play Store, which
        // addPlayStore makes resolvable.
        val chat = JSONObject().put("packageId", "com.example.chat").put("source", "play").put("name", "Chat")
        server.answerCheckins(apps("p1", chat))
        checkin()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Install Chat", notifications.allNotifications.single().extras.getString("android.title"))
        assertEquals(APP_STATE_PROMPTED, appState("com.example.chat")!!.getString("state"))

        // Installing the package as the user would makes the next check-in report it installed and
        // remove the prompt notification.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.chat"
            versionName = "5.0"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat" }
        })
        checkin()
        assertEquals(APP_STATE_INSTALLED, appState("com.example.chat")!!.getString("state"))
        assertTrue(notifications.allNotifications.isEmpty())

        // A package the user removes is reported as removed rather than dropped from the report,
        // and no new prompt is posted.
        shadowOf(app.packageManager).removePackage("com.example.chat")
        checkin()
        assertEquals(APP_STATE_REMOVED, appState("com.example.chat")!!.getString("state"))
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
