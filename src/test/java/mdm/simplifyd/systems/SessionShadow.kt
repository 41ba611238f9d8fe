/*
 * A shadow of a PackageInstaller session that copies every byte written to it and, on commit, runs
 * the aapt tool on those bytes to learn the package name, version and launchable activity. A
 * readable package other than the agent's own is registered in the shadow PackageManager with a
 * launcher, and the session reports success. Unreadable bytes report STATUS_FAILURE_INVALID. The
 * status always goes back through the IntentSender the caller passed to commit. The copy is shared
 * by every stream the session opens, so all writes must finish before commit.
 */
package mdm.simplifyd.systems

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The OS's part of a PackageInstaller session, which Robolectric leaves out: on commit the
 * written APK is read (aapt), its package shows up installed at that version with its launchable
 * activity, and the session reports its status. Bytes that are no APK fail the session.
 */
@Implements(PackageInstaller.Session::class)
class SessionShadow : ShadowPackageInstaller.ShadowSession() {
    /**
     * Collects the bytes from every openWrite stream of this session in order. commit reads them
     * as one APK.
     */
    private val written = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        val inner = super.openWrite(name, offsetBytes, lengthBytes)
        return object : OutputStream() {
            // Each byte goes both to the copy and to the base shadow's stream, so the base shadow
            // still sees the write.
            override fun write(b: Int) = written.write(b).also { inner.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) = written.write(b, off, len).also { inner.write(b, off, len) }
            // Only the inner stream is closed. The in-memory copy needs no closing and remains
            // readable at commit.
            override fun close() = inner.close()
        }
    }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        // aapt needs a file path, so the bytes are written to a temp file that is deleted once it
        // has been read.
        val apk = File.createTempFile("session", ".apk").apply { writeBytes(written.toByteArray()) }
        // Needs aapt on the host PATH. Error output is merged into the text, so a failure simply
        // leaves no "package:" line.
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).redirectErrorStream(true).start()
            .inputStream.bufferedReader().readText()
        apk.delete()
        // Turns key='value' pairs on the "package:" line into a map. For example, name='a.b'
        // versionCode='3' versionName='1.0' gives name to a.b, versionCode to 3 and versionName to
        // 1.0.
        val fields = Regex("(\\w+)='([^']*)'")
            .findAll(badging.lineSequence().firstOrNull { it.startsWith("package:") }.orEmpty())
            .associate { it.groupValues[1] to it.groupValues[2] }
        val pkg = fields["name"]
        val result = Intent()
        if (pkg == null) {
            println("[host] session commit: not an APK, the install fails")
            result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "not an APK")
        } else {
            // The agent's own package is not registered again, yet the session still reports
            // success.
            if (pkg == app.packageName) {
                println("[host] session commit: the agent's own package ${fields["versionName"]}; " +
                    "this host doesn't restart the agent into a new build")
            } else {
                shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                    packageName = pkg
                    versionName = fields["versionName"]
                    // A missing or non-numeric versionCode is recorded as 0.
                    longVersionCode = fields["versionCode"]?.toLongOrNull() ?: 0
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                })
                // Only the first launchable activity in the output is registered as the package's
                // launcher.
                Regex("launchable-activity: name='([^']+)'").find(badging)?.let {
                    addLauncher(app, ComponentName(pkg, it.groupValues[1]))
                }
                println("[host] session commit: installed $pkg ${fields["versionName"]}")
            }
            result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
        }
        // The result goes back with request code 0 and no completion callback.
        statusReceiver.sendIntent(app, 0, result, null, null)
    }
}
