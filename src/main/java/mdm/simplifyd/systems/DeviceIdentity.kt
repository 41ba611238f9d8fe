package mdm.simplifyd.systems

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

/** Resolves an identifier for this device. */
object DeviceIdentity {

    /**
     * The hardware serial number, read after attempting the grant in [grantPhoneState].
     *
     * A serial that is blank, "unknown", all zeros or an emulator value is treated
     * as no serial and replaced with the ANDROID_ID fallback.
     */
    fun serial(context: Context): String {
        // The grant has to come first, because Build.getSerial throws SecurityException without
        // the phone-state permission.
        grantPhoneState(context)
        // Any failure to read the serial is logged and treated the same as a placeholder, so the
        // ANDROID_ID fallback is used.
        val hardware = runCatching { Build.getSerial() }
            .getOrElse {
                Log.w("MdmAgent", "hardware serial unreadable: ${it.message}")
                null
            }
            ?.trim()
            ?.takeUnless { isPlaceholder(it) }
        if (hardware != null) return hardware
        // The prefix keeps fallback identifiers apart from real hardware serials.
        return "android-id-${Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty()}"
    }

    /**
     * True for hardware-serial values that carry no identity: an empty serial,
     * "unknown", "0123456789ABCDEF", any all-"0" value, and "EMULATOR*" values.
     */
    private fun isPlaceholder(serial: String): Boolean =
        serial.isEmpty() ||
            serial.equals("unknown", ignoreCase = true) ||
            serial.equals("0123456789ABCDEF", ignoreCase = true) ||
            serial.trim('0').isEmpty() ||
            serial.startsWith("EMULATOR", ignoreCase = true)

    /**
     * Grants this app READ_PHONE_STATE so [serial] can read the hardware serial.
     * Only done when the agent is the device owner; a failed grant is logged.
     */
    private fun grantPhoneState(context: Context) {
        // Failures here are only logged, so serial() still runs and can use the fallback.
        runCatching {
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            // runCatching is inline, so this returns from grantPhoneState without logging when the
            // agent is not device owner.
            if (!dpm.isDeviceOwnerApp(context.packageName)) return
            dpm.setPermissionGrantState(
                AdminReceiver.component(context),
                context.packageName,
                Manifest.permission.READ_PHONE_STATE,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            )
        }.onFailure { Log.w("MdmAgent", "READ_PHONE_STATE grant failed: ${it.message}") }
    }
}
