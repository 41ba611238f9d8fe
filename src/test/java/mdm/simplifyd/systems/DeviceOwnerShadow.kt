package mdm.simplifyd.systems

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Bundle
import android.os.UserManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

/**
 * Robolectric's DevicePolicyManager with the OS's part it lacks: the user restrictions a device
 * owner set, read back, a CA certificate store, and a permission it grants the agent taking effect.
 */
@Implements(DevicePolicyManager::class)
class DeviceOwnerShadow : ShadowDevicePolicyManager() {
    private val caCerts = mutableListOf<ByteArray>()

    @Implementation
    protected fun getUserRestrictions(admin: ComponentName): Bundle =
        RuntimeEnvironment.getApplication().getSystemService(UserManager::class.java).userRestrictions

    @Implementation
    override fun setPermissionGrantState(admin: ComponentName, pkg: String, permission: String, state: Int): Boolean {
        val app = RuntimeEnvironment.getApplication()
        if (pkg == app.packageName && state == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {
            shadowOf(app).grantPermissions(permission)
        }
        return super.setPermissionGrantState(admin, pkg, permission, state)
    }

    @Implementation
    protected fun installCaCert(admin: ComponentName, cert: ByteArray): Boolean = caCerts.add(cert)

    @Implementation
    protected fun uninstallCaCert(admin: ComponentName, cert: ByteArray) {
        caCerts.removeAll { it.contentEquals(cert) }
    }

    @Implementation
    protected fun getInstalledCaCerts(admin: ComponentName): List<ByteArray> = caCerts.toList()
}
