/*
 * A Robolectric shadow of DevicePolicyManager that keeps, per shadow instance, the CA
 * certificates, screen capture flag, password complexity, lock screen info and always-on VPN
 * package that the agent sets, and returns them from the matching getters. User restrictions are
 * not stored here but read from UserManager. A permission grant to the agent's own package is also
 * applied to the app through the application shadow, so later permission checks see it.
 */
package mdm.simplifyd.systems

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.UserManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

/**
 * Robolectric's DevicePolicyManager with the OS's part it lacks: the user restrictions a device
 * owner set, read back, a CA certificate store, a permission it grants the agent taking effect, and
 * the screen capture, password complexity, lock screen info and always-on VPN it sets, kept and
 * read back.
 */
@Implements(DevicePolicyManager::class)
class DeviceOwnerShadow : ShadowDevicePolicyManager() {
    /**
     * Certificates are kept as raw bytes in a list, so installing the same one twice keeps two
     * copies.
     */
    private val caCerts = mutableListOf<ByteArray>()
    private var screenCaptureDisabled = false
    /**
     * Stays NONE until setRequiredPasswordComplexity is called.
     */
    private var requiredPasswordComplexity = DevicePolicyManager.PASSWORD_COMPLEXITY_NONE
    private var lockScreenInfo: CharSequence? = null
    private var alwaysOnVpnPackage: String? = null

    @Implementation
    protected fun getUserRestrictions(admin: ComponentName): Bundle =
        RuntimeEnvironment.getApplication().getSystemService(UserManager::class.java).userRestrictions

    @Implementation
    override fun setPermissionGrantState(admin: ComponentName, pkg: String, permission: String, state: Int): Boolean {
        val app = RuntimeEnvironment.getApplication()
        // Only a GRANTED state for the agent's own package takes effect on the app. Denied or
        // default states do not revoke anything here, though super still records every state.
        if (pkg == app.packageName && state == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {
            shadowOf(app).grantPermissions(permission)
        }
        return super.setPermissionGrantState(admin, pkg, permission, state)
    }

    @Implementation
    protected fun installCaCert(admin: ComponentName, cert: ByteArray): Boolean = caCerts.add(cert)

    @Implementation
    protected fun uninstallCaCert(admin: ComponentName, cert: ByteArray) {
        // ByteArray equals compares identity, so matching by contentEquals is what lets a
        // different array with the same bytes remove the stored certificate.
        caCerts.removeAll { it.contentEquals(cert) }
    }

    @Implementation
    protected fun getInstalledCaCerts(admin: ComponentName): List<ByteArray> = caCerts.toList()

    @Implementation
    protected fun setScreenCaptureDisabled(admin: ComponentName, disabled: Boolean) {
        screenCaptureDisabled = disabled
    }

    @Implementation
    protected fun getScreenCaptureDisabled(admin: ComponentName?): Boolean = screenCaptureDisabled

    @Implementation
    protected fun setRequiredPasswordComplexity(complexity: Int) {
        requiredPasswordComplexity = complexity
    }

    @Implementation
    protected fun getRequiredPasswordComplexity(): Int = requiredPasswordComplexity

    @Implementation
    protected fun setDeviceOwnerLockScreenInfo(admin: ComponentName, info: CharSequence?) {
        lockScreenInfo = info
    }

    @Implementation
    protected fun getDeviceOwnerLockScreenInfo(): CharSequence? = lockScreenInfo

    /** Like Android, a package that isn't installed is refused; null clears it. */
    @Implementation
    @Throws(PackageManager.NameNotFoundException::class)
    protected fun setAlwaysOnVpnPackage(admin: ComponentName, pkg: String?, lockdown: Boolean) {
        // getPackageInfo throws NameNotFoundException before the assignment, so a refused package
        // leaves the previous value in place.
        if (pkg != null) RuntimeEnvironment.getApplication().packageManager.getPackageInfo(pkg, 0)
        alwaysOnVpnPackage = pkg
    }

    @Implementation
    protected fun getAlwaysOnVpnPackage(admin: ComponentName): String? = alwaysOnVpnPackage
}
