package mdm.simplifyd.systems

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.UserManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Shows the on-device prompt that lets the user install a granted app from Google Play. */
object PlayPrompt {

  private const val CHANNEL_ID = "mdm-play-apps"

  private const val NOTIFICATION_ID = 20556

  /**
   * Notifies the user that [name] can be installed from Google Play. Returns true when the
   * notification was shown, false when it can't be (notifications blocked or unavailable).
   */
  fun show(context: Context, packageId: String, name: String): Boolean {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Earlier levels skip
    // the grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Grant the notification permission as admin; a failed grant is caught by the check below.
      runCatching {
        // Only an admin app may grant this. Otherwise the call throws, and runCatching leaves the
        // check below to decide.
        context
          .getSystemService(DevicePolicyManager::class.java)
          .setPermissionGrantState(
            AdminReceiver.component(context),
            context.packageName,
            Manifest.permission.POST_NOTIFICATIONS,
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
          )
      }
      if (
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
          PackageManager.PERMISSION_GRANTED
      ) {
        return false
      }
    }
    val manager = NotificationManagerCompat.from(context)
    // Don't post when this app's notifications are turned off.
    if (!manager.areNotificationsEnabled()) return false
    // Creating a channel that already exists doesn't reset the user's settings for it, so it is
    // done on every call.
    context
      .getSystemService(NotificationManager::class.java)
      .createNotificationChannel(
        NotificationChannel(
          CHANNEL_ID,
          "Work apps to install",
          NotificationManager.IMPORTANCE_DEFAULT,
        )
      )
    val intent =
      Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId"))
        .setPackage(PLAY_STORE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The request code comes from packageId, so each app gets its own PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes it when codes collide.
    val pending =
      PendingIntent.getActivity(
        context,
        packageId.hashCode(),
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    val notification =
      NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle("Install ${name.ifBlank { packageId }}")
        .setContentText("Your organization made this app available. Tap to get it from Google Play.")
        .setContentIntent(pending)
        .setAutoCancel(true)
        .build()
    // Tag packageId with a fixed ID gives one notification per app. Showing again replaces it, and
    // cancel() uses the same pair.
    manager.notify(packageId, NOTIFICATION_ID, notification)
    return true
  }

  /** Returns a reason Play can't deliver apps here, or null when it can. */
  fun blockedReason(context: Context): String? {
    // Installs are blocked by the DISALLOW_INSTALL_APPS user restriction.
    if (context.getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS)) {
      return "the app allowlist blocks installs from Google Play"
    }
    // No Play Store to open the app's listing in.
    if (listing(PLAY_STORE).resolveActivity(context.packageManager) == null) {
      return "Google Play Store is not available on this device"
    }
    return null
  }

  /** Removes the install prompt once the app is installed or cleared. */
  fun cancel(context: Context, packageId: String) {
    // The tag and ID must match those used in show().
    NotificationManagerCompat.from(context).cancel(packageId, NOTIFICATION_ID)
  }

  private fun listing(packageId: String) =
    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId"))
      .setPackage(PLAY_STORE)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

private const val PLAY_STORE = "com.android.vending"
