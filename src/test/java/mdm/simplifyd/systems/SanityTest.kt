package mdm.simplifyd.systems

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SanityTest {
    @Test fun manifest() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("mdm.simplifyd.systems", ctx.packageName)
        val p = ctx.resources.getXml(R.xml.device_admin)
        println("xml ok ${p.next()}")
    }
}
