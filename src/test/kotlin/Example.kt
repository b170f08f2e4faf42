import app.util.AppUtils
import com.fongmi.android.tv.App
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's example: run it with `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        println("App started: ${App.instance.packageName}")
        // RecordingUtils is a small AppUtils subclass whose executeRequest answers with the request's body.
        val utils = RecordingUtils()
        // executeRequest echoes the body, so this answers 200 with {"a":1}.
        val response = utils.executePost("https://example.org/api", mapOf("X-Id" to "7"), "{\"a\":1}".toByteArray(), null)
        val request = utils.requests.single()
        println("executePost sent: ${request.method} ${request.url} ${request.headers}")
        println("executePost answered: ${response.code} ${String(response.body!!)}")
        // 16 is 1 shl 4, so this prints 4.
        println("indexOfType(16): ${AppUtils.indexOfType(16)}")
        // The 1080p token is ignored, so this prints 5.
        println("parseEpisodeNumber(\"EP05 1080p\"): ${AppUtils.parseEpisodeNumber("EP05 1080p")}")
        println("runJavaScript: ${AppUtils.runJavaScript("function greet(n) { return 'hi ' + n }", "greet", "you")}")
    }
}
