// The start: runs the agent under its host (Android, here Robolectric) against the server
// stand-in, as Android would run it: provisioning, device owner, WorkManager's runs, and the OS's
// part of a PackageInstaller session. It does the host's part and no more, then prints what the
// device ended with. Run by `mvn -B -Pstart test`; settings are the mdm.* properties in pom.xml.
package mdm.simplifyd.systems

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs

/**
 * A single JUnit test that plays Android's side of setup and operation. It sets device facts,
 * walks the provisioning activities and admin broadcasts, then runs queued and periodic
 * WorkManager work by hand and prints the final device state. The two listed shadows are active
 * for the whole run; the agent itself runs through its real code.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionShadow::class, DeviceOwnerShadow::class])
class AgentStart {
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val admin = AdminReceiver.component(app)
    /**
     * A getter, so each use asks for the instance; it exists only after run() has initialised the
     * test WorkManager.
     */
    private val wm get() = WorkManager.getInstance(app)

    /**
     * Reads the system property mdm.<name>. An unset property gives "", which the numeric settings
     * in deviceFacts cannot parse, so those settings must be set.
     */
    private fun setting(name: String) = System.getProperty("mdm.$name").orEmpty()

    @Test
    fun start() {
        var server: Process? = null
        // With mdm.server set, the run uses that URL and starts nothing. Otherwise it launches the
        // local server process on mdm.port and targets 127.0.0.1.
        val url = setting("server").ifEmpty {
            server = startServer()
            "http://127.0.0.1:${setting("port")}"
        }
        try {
            run(url)
        } finally {
            // The pause lets late reports and the server's output thread print before the process
            // is destroyed; an external server is never stopped.
            Thread.sleep(500) // the last beacons and server lines
            server?.destroy()
        }
    }

    private fun run(url: String) {
        // SynchronousExecutor makes WorkManager run its tasks inline. This must happen before any
        // agent code schedules work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build())
        // Device facts go in before provisioning, so they are present when the first check-in
        // runs.
        deviceFacts()

        // Android's fully managed provisioning, with admin extras pointing at the server.
        val extras = PersistableBundle().apply {
            putString("server_url", url)
            putString("enrollment_token", setting("token"))
        }
        // setup() takes the activity through onCreate, where it stores the extras and sets its
        // result.
        val mode = Robolectric.buildActivity(ProvisioningModeActivity::class.java,
            Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get()
        // -1 is printed if the activity set no mode.
        val answered = shadowOf(mode).resultIntent?.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1)
        host("provisioning mode answered: $answered (fully managed is ${DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE})")
        // The agent becomes device owner after it answers the mode step and before the compliance
        // step and the admin broadcasts.
        shadowOf(dpm).setDeviceOwner(admin)
        host("the agent is device owner")
        val compliance = Robolectric.buildActivity(PolicyComplianceActivity::class.java,
            Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get()
        host("policy compliance answered: ${shadowOf(compliance).resultCode} (OK is ${android.app.Activity.RESULT_OK})")
        // ENABLED comes before PROVISIONING_COMPLETE. The latter carries the extras again, but
        // AdminReceiver keeps the URL that ProvisioningModeActivity already stored.
        broadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        broadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras))

        // WorkManager runs what the agent scheduled, then the periodic check-in.
        drain()
        // Looked up once, after the first drain. If no periodic work exists by then, every round
        // is skipped.
        val periodic = wm.getWorkInfosForUniqueWork("mdm-checkin").get().firstOrNull()
        // mdm.checkins gives the number of rounds; a missing or non-numeric value means none.
        repeat(setting("checkins").toIntOrNull() ?: 0) { round ->
            if (periodic == null) return@repeat
            host("periodic check-in ${round + 1}")
            // The schedule time before the run lets the wait recognise a completed period, since a
            // periodic work returns to ENQUEUED instead of finishing.
            val before = wm.getWorkInfoById(periodic.id).get()!!.nextScheduleTimeMillis
            val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
            // Marking the period as elapsed and the constraints as met makes the periodic work
            // eligible to run now.
            driver.setPeriodDelayMet(periodic.id)
            driver.setAllConstraintsMet(periodic.id)
            // Ends when the work has finished, or is enqueued again with a new schedule time,
            // which means one run completed.
            await(periodic.id) { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis != before }
            agentLog()
            // Runs whatever one-time work this check-in queued.
            drain()
        }
        report()
    }

    /** An ANDROID_ID, battery, storage, memory, a last known location and a Play Store, as the device would have them. */
    private fun deviceFacts() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c2a9b3d4e6f70")
        addPlayStore(app)
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            // mdm.battery becomes the capacity percentage, with the device reported as not
            // charging.
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, setting("battery").toInt())
            setIsCharging(false)
        }
        // Sizes are given in MB and converted to StatFs blocks. For example, with a BLOCK_SIZE of
        // 4096 bytes, 1 MB is 256 blocks, so 500 free MB register as 128000 blocks.
        val blocksPerMb = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE
        val freeBlocks = setting("freeDiskMb").toInt() * blocksPerMb
        // Registered for the data directory only, with the free and available counts set to the
        // same number.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), setting("diskMb").toInt() * blocksPerMb, freeBlocks, freeBlocks)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = setting("ramMb").toLong() * 1024 * 1024
        })
        // A GPS fix timed at the current moment, with 12 m accuracy, placed at the configured
        // coordinates.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = setting("latitude").toDouble()
            longitude = setting("longitude").toDouble()
            accuracy = 12f
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /**
     * setComponent makes the broadcast explicit to AdminReceiver, and idling the main looper
     * delivers it before the method returns.
     */
    private fun broadcast(intent: Intent) {
        host("broadcast ${intent.action} to the admin receiver")
        app.sendBroadcast(intent.setComponent(admin))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs every one-time work the agent has queued, one at a time, until none is left. */
    private fun drain() {
        // Periodic ids are excluded, since a periodic check-in never finishes and would keep the
        // loop going.
        val periodic = wm.getWorkInfosForUniqueWork("mdm-checkin").get().map { it.id }.toSet()
        val tried = mutableMapOf<UUID, Int>()
        while (true) {
            // Picks an enqueued one-time work that has gained an attempt since it was last run
            // here and still has fewer than RUNS attempts. Example: a work run at attempt 0 that
            // retries shows runAttemptCount 1, so it is picked again; at 3 it is left for a later
            // drain.
            val next = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .firstOrNull { it.id !in periodic && (tried[it.id] ?: -1) < it.runAttemptCount && it.runAttemptCount < RUNS } ?: return
            // Recording the attempt count stops a work that has not moved on from being picked
            // twice for the same attempt.
            tried[next.id] = next.runAttemptCount
            // Prints the first tag containing a dot, which is normally the worker's class name, or
            // else the id.
            host("WorkManager runs ${next.tags.firstOrNull { it.contains('.') } ?: next.id} (attempt ${next.runAttemptCount + 1})")
            val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
            driver.setAllConstraintsMet(next.id)
            driver.setInitialDelayMet(next.id)
            // A run ends when the work finishes, or returns to ENQUEUED with a higher attempt
            // count, which is a retry.
            val ended = await(next.id) { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > next.runAttemptCount }
            agentLog()
            host("  -> $ended")
        }
    }

    /** Waits until [done], or until the work is gone: replaced by a newer one of the same name. */
    private fun await(id: UUID, done: (WorkInfo) -> Boolean): String {
        repeat(12_000) {
            // Each round idles the main looper first, so callbacks posted by the work can run.
            shadowOf(Looper.getMainLooper()).idle()
            val info = wm.getWorkInfoById(id).get() ?: return "replaced by a new request"
            if (done(info)) return info.state.toString()
            Thread.sleep(5)
        }
        // The 12,000 rounds of at least 5 ms each come to about a minute, which matches the
        // message.
        error("work $id did not end within a minute")
    }

    private fun report() {
        val state = AgentState(app)
        agentLog()
        println("\n===== What the device ended with =====")
        // Each value is computed inside show, so one failing query prints its exception and the
        // report continues.
        show("device owner") { dpm.isDeviceOwnerApp(app.packageName) }
        show("enrolled as") { state.deviceId }
        show("policy hash") { state.policyHash }
        show("policy findings") { PolicyEnforcer(app).lastFindings().toString(2) }
        // Only the restrictions set to true are listed, sorted by key.
        show("user restrictions") { dpm.getUserRestrictions(admin).let { r -> r.keySet().filter { r.getBoolean(it) }.sorted() } }
        show("camera disabled") { dpm.getCameraDisabled(admin) }
        show("screen capture disabled") { dpm.getScreenCaptureDisabled(admin) }
        show("required password complexity") { dpm.requiredPasswordComplexity }
        show("keyguard disabled features") { dpm.getKeyguardDisabledFeatures(admin) }
        show("permission policy") { dpm.getPermissionPolicy(admin) }
        show("always-on VPN") { dpm.getAlwaysOnVpnPackage(admin) }
        show("system update policy") { dpm.systemUpdatePolicy }
        show("lock screen info") { dpm.deviceOwnerLockScreenInfo }
        show("lock task packages") { dpm.getLockTaskPackages(admin).toList() }
        show("CA certificates installed") { dpm.getInstalledCaCerts(admin).size }
        show("Wi-Fi networks") {
            @Suppress("DEPRECATION")
            app.getSystemService(WifiManager::class.java).configuredNetworks.map { it.SSID }
        }
        show("device wiped times") { shadowOf(dpm).wipeCalledTimes }
        show("precise location asked") { state.preciseLocation }
        show("push token") { state.pushToken }
        show("agent update") { AgentUpdater.report(state) }
        // Every installed package is listed, but the agent's own line has no uninstall-blocked or
        // restrictions part.
        val packages = app.packageManager.getInstalledPackages(0)
        for (info in packages) {
            val pkg = info.packageName
            show("installed $pkg") {
                "version ${info.versionName}" +
                    (if (pkg == app.packageName) "" else ", uninstall blocked ${dpm.isUninstallBlocked(admin, pkg)}" +
                        ", restrictions ${dpm.getApplicationRestrictions(admin, pkg)}")
            }
        }
        show("app state") { AppSync(app).report().toString(2) }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        for (n in notifications) show("notification") { n.extras.getCharSequence("android.title") }
        // Empties the queue of activities the agent started, printing each one's component or
        // action, its extras as a map, and its data URI.
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            show("activity started") { "${started.component?.className ?: started.action} ${started.extras?.keySet()?.associateWith { started.extras?.get(it) } ?: ""} ${started.dataString ?: ""}" }
        }
        // listFiles returns null when the content directory does not exist, and then nothing is
        // printed.
        File(app.filesDir, "content").listFiles()?.forEach { show("content file ${it.name}") { "${it.length()} bytes" } }
        show("content state") { ContentSync(app).report().toString(2) }
    }

    /**
     * runCatching turns any exception into its class name and message in place of the value.
     */
    private fun show(label: String, value: () -> Any?) =
        println("$label: ${runCatching(value).getOrElse { "(${it.javaClass.simpleName}: ${it.message})" }}")

    private fun startServer(): Process {
        // Runs the configured server source with this JVM's java binary and mdm.serverClasspath,
        // using target/fleet as its work directory.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", setting("serverClasspath"),
            setting("serverSource"), "--port", setting("port"), "--fleet", setting("fleet"),
            "--work", File("target/fleet").absolutePath,
        ).redirectErrorStream(true).start()
        // Copies the merged stdout and stderr so server lines interleave with the host's. The
        // thread is a daemon, so it cannot keep the JVM alive.
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { println(it) } }
        // Polls the port up to 300 times, 100 ms apart, for about 30 s in all. A connection that
        // opens proves the server is listening, and a dead process aborts early.
        repeat(300) {
            if (runCatching { Socket("127.0.0.1", setting("port").toInt()).close() }.isSuccess) return process
            check(process.isAlive) { "the server stand-in stopped" }
            Thread.sleep(100)
        }
        error("the server stand-in did not start")
    }

    /**
     * Count of MdmAgent log lines already printed; agentLog prints only those after it.
     */
    private var logged = 0

    /** The agent's own log lines since the last call. */
    private fun agentLog() {
        val lines = ShadowLog.getLogsForTag("MdmAgent")
        lines.drop(logged).forEach { println("[agent] ${it.msg}") }
        logged = lines.size
    }

    private fun host(line: String) = println("[host] $line")

    companion object {
        /** Runs of one work in a drain; a work still retrying after them waits for a later round. */
        private const val RUNS = 3
    }
}
