/*
 * Gives each Robolectric test a fresh TestServer, a synchronous test WorkManager and an AgentState
 * pointing at that server. It also provides helpers that do what the agent's host would do: enrol
 * as device owner, run a check-in through WorkManager, build a real APK, and wait on work or
 * conditions while idling the main looper. Tests call enroll() when they need a device owner, then
 * checkin() or run() to drive work. stopHost closes the server and the work database after each
 * test.
 */
package mdm.simplifyd.systems

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.file.Files
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What the tests share: the app under Robolectric, a [TestServer] as its backend, WorkManager under test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceOwnerShadow::class, SessionShadow::class])
abstract class AgentTestBase {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every access makes a new AgentState over the committed preferences, and values
     * set one line earlier are visible.
     */
    val state get() = AgentState(app)
    val dpm: DevicePolicyManager get() = app.getSystemService(DevicePolicyManager::class.java)
    val admin get() = AdminReceiver.component(app)
    /**
     * One server per test instance; JUnit makes a new instance for each test, and stopHost closes
     * it.
     */
    val server = TestServer()
    val wm: WorkManager get() = WorkManager.getInstance(app)

    @Before
    fun startHost() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build())
        // Storing the server URL before each test means check-ins reach this test's server without
        // going through provisioning.
        state.serverUrl = server.url
    }

    @After
    fun stopHost() {
        server.close()
        // Closing the work database lets the next test initialise WorkManager afresh.
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /** An enrolled device owner. */
    fun enroll() {
        // Any non-empty device token makes AgentState.enrolled true.
        state.deviceToken = "device-token"
        state.deviceId = "device-1"
        shadowOf(dpm).setDeviceOwner(admin)
    }

    /** A check-in as the agent schedules it, run by WorkManager. */
    fun checkin(): WorkInfo {
        // The work this enqueues is then found by its unique name and run to its end.
        Checkin.scheduleNow(app)
        return run(unique("mdm-checkin-now"))
    }

    /** An APK for [pkg] at that version, built by aapt as the server's would be. */
    fun apk(pkg: String, versionCode: Int, versionName: String): ByteArray {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        // The manifest carries only the package and version attributes.
        manifest.writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$pkg\" " +
            "android:versionCode=\"$versionCode\" android:versionName=\"$versionName\"/>")
        // Requires aapt on the PATH and framework-res.apk at that fixed path.
        val aapt = ProcessBuilder("aapt", "package", "-M", manifest.path, "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/app.apk").redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so a full pipe cannot stall aapt.
        aapt.inputStream.readBytes()
        check(aapt.waitFor() == 0) { "aapt failed" }
        // The temp directory is deleted after the bytes are read.
        return File(dir, "app.apk").readBytes().also { dir.deleteRecursively() }
    }

    /** Waits up to 10 s for [done], idling the main looper. */
    fun eventually(done: () -> Boolean) {
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        error("timed out")
    }

    /**
     * last() picks the newest work under the name. An empty list throws.
     */
    fun unique(name: String): UUID = wm.getWorkInfosForUniqueWork(name).get().last().id

    /**
     * Meets the work's constraints and waits until it ends, is queued for a retry, or is gone:
     * replaced by the follow-up it queued (then its last state is returned).
     */
    fun run(id: UUID): WorkInfo {
        var info = wm.getWorkInfoById(id).get()!!
        // The attempt count before the run tells a retry, ENQUEUED with a higher count, apart from
        // the initial ENQUEUED state.
        val attempts = info.runAttemptCount
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            // If the id is gone, the last state seen before it was replaced is returned.
            info = wm.getWorkInfoById(id).get() ?: return info
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > attempts) {
                return info
            }
            Thread.sleep(5)
        }
        error("work $id did not end")
    }
}

/** A Play Store that opens market:// listings, as on a device with Google Play. */
fun addPlayStore(app: Application) {
    val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(store)
    shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("market")
    })
}

/** A launcher activity (MAIN/LAUNCHER), as Android's package manager registers an installed app's. */
fun addLauncher(app: Application, launcher: ComponentName) {
    // Adds the activity and a MAIN/LAUNCHER filter, so launcher queries find it.
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}
