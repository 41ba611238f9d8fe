package mdm.simplifyd.systems

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules check-ins via WorkManager, which survives reboot and respects
 * Doze/battery constraints.
 */
object Checkin {

    /**
     * Shared by both requests: a check-in runs only while a network is connected.
     */
    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** Run a check-in immediately, and make sure the periodic one is scheduled. */
    fun scheduleNow(context: Context) {
        // Called first so an immediate check-in also leaves the periodic schedule in place.
        schedulePeriodic(context)
        // REPLACE drops a still-pending immediate request in favour of this one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "mdm-checkin-now",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<CheckinWorker>().setConstraints(constraints).build(),
        )
    }

    /** Install the periodic check-in (idempotent). */
    fun schedulePeriodic(context: Context) {
        // WorkManager's floor is 15 minutes. KEEP so re-running this doesn't
        // reset the schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "mdm-checkin",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CheckinWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build(),
        )
    }
}
