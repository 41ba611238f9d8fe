package mdm.simplifyd.systems

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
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
    val state get() = AgentState(app)
    val dpm: DevicePolicyManager get() = app.getSystemService(DevicePolicyManager::class.java)
    val admin get() = AdminReceiver.component(app)
    val server = TestServer()
    val wm: WorkManager get() = WorkManager.getInstance(app)

    @Before
    fun startHost() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build())
        state.serverUrl = server.url
    }

    @After
    fun stopHost() {
        server.close()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /** An enrolled device owner. */
    fun enroll() {
        state.deviceToken = "device-token"
        state.deviceId = "device-1"
        shadowOf(dpm).setDeviceOwner(admin)
    }

    /** A check-in as the agent schedules it, run by WorkManager. */
    fun checkin(): WorkInfo {
        Checkin.scheduleNow(app)
        return run(unique("mdm-checkin-now"))
    }

    fun unique(name: String): UUID = wm.getWorkInfosForUniqueWork(name).get().last().id

    /** Meets the work's constraints and waits until it ends or is queued for a retry. */
    fun run(id: UUID): WorkInfo {
        val attempts = wm.getWorkInfoById(id).get()!!.runAttemptCount
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = wm.getWorkInfoById(id).get()!!
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > attempts) {
                return info
            }
            Thread.sleep(5)
        }
        error("work $id did not end")
    }
}
