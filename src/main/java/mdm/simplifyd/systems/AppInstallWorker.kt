package mdm.simplifyd.systems

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Installs one provisioned managed APK as Device Owner, off the check-in thread.
 *
 *    - [BackoffPolicy.EXPONENTIAL] (starting at 1m) retries failed installs,
 *    - constraints require a connected network, battery not low and storage not low,
 *    - the job runs in the foreground with an "Installing work apps" notification,
 *    - [ExistingWorkPolicy.KEEP] makes enqueue idempotent per package: a repeated
 *      enqueue while work for that app is pending doesn't restart or duplicate it. */
class AppInstallWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "App installs", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Installing work apps")
            .setOngoing(true)
            .setSilent(true)
            .build()
        // The data-sync service-type overload is used only from Q, the first level that has
        // foreground service types.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(NOTIFICATION_ID, notification)
    }

    override suspend fun doWork(): Result {
        // Missing input can't be fixed by retrying, so it fails permanently.
        val packageId = inputData.getString(KEY_PACKAGE) ?: return Result.failure()
        val sync = AppSync(applicationContext)
        // A package with no spec returns success rather than failure, so it is neither retried nor
        // reported as failed.
        val spec = sync.spec(packageId) ?: return Result.success() // nothing to install
        val version = spec.optString("version")
        // setForeground can throw, for example when a foreground start isn't allowed. The install
        // still runs in the background.
        runCatching { setForeground(getForegroundInfo()) } // the install goes ahead even if this fails

        // Recorded before the install so its status reads "installing" while the install runs.
        sync.record(packageId, version, APP_STATE_INSTALLING, "")
        return try {
            AppInstaller(applicationContext).install(spec, AgentState(applicationContext))
            sync.record(packageId, version, APP_STATE_INSTALLED, "")
            Result.success()
        } catch (e: Exception) {
            val detail = e.message ?: "install failed"
            Log.w("MdmAgent", "install of $packageId failed: $detail")
            // runAttemptCount starts at 0, so runs 0 to 3 retry and the fifth run (count 4)
            // records "failed". This gives MAX_ATTEMPTS runs in total.
            if (runAttemptCount + 1 < MAX_ATTEMPTS) {
                sync.record(packageId, version, APP_STATE_QUEUED, "retrying: $detail")
                Result.retry()                                                  // backoff handles spacing
            } else {
                sync.record(packageId, version, APP_STATE_FAILED, detail)
                Result.failure()
            }
        }
    }

    companion object {
        fun enqueue(context: Context, packageId: String) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build()
            val req = OneTimeWorkRequestBuilder<AppInstallWorker>()
                .setInputData(workDataOf(KEY_PACKAGE to packageId))
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // The work name is per package, so installs of different apps queue independently.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "mdm-install-$packageId", ExistingWorkPolicy.KEEP, req)
        }
    }
}

internal const val CHANNEL_ID = "mdm-app-installs"

/**
 * Fixed, so every install reuses one notification.
 */
internal const val NOTIFICATION_ID = 19780

internal const val KEY_PACKAGE = "packageId"

/**
 * Counts every run, including the first.
 */
internal const val MAX_ATTEMPTS = 5
