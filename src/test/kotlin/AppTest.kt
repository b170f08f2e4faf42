/*
 * Checks that Robolectric builds App from the manifest: the instance App.onCreate stored is the
 * runtime's own application and has the expected package name.
 */
import org.robolectric.RuntimeEnvironment
import com.fongmi.android.tv.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun appStartsFromTheManifest() {
        assertSame(RuntimeEnvironment.getApplication(), App.instance)
        assertEquals("com.fongmi.android.tv", App.instance.packageName)
    }
}
