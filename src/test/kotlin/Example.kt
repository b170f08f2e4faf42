import android.graphics.Typeface
import android.view.View
import app.util.AppUtils
import com.fongmi.android.tv.App
import counter.CountTarget
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import request.HttpRequest
import response.HttpResponse

/** The README's example: run it with `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {

    /** A caller's subclass: executeRequest answers with the request's own body and headers. */
    class EchoUtils : AppUtils() {
        override fun executeRequest(request: HttpRequest) =
            HttpResponse(200, "${request.method} ${request.url} ${request.headers} ${String(request.body!!)}".toByteArray())

        override fun getCacheSize() = 0
        override fun setCacheSize(size: Int) {}
        override fun getItemId(item: Any?): Long? = null
        override fun mapList(items: List<Any?>): List<Any?> = items
        override fun removeById(id: Any?) {}
        override fun getTitle(): String? = null
        override fun findViewById(id: Int): View? = null
        override fun getCount(owner: CountTarget?) = 0
        override fun getScaleFactor() = 1f
        override fun setTypeface(typeface: Typeface?, flag: Boolean) {}
        override fun release() {}
        override fun isEnabled() = true
        override fun readBytes(offset: Int, buffer: ByteArray?) = 0
        override fun setItems(items: ArrayList<Any?>) {}
    }

    @Test
    fun run() {
        println("App started: ${App.instance.packageName}")
        val response = EchoUtils().executePost("https://example.org/api", mapOf("X-Id" to "7"), "{\"a\":1}".toByteArray(), null)
        println("executePost: ${response.code} ${String(response.body!!)}")
        println("indexOfType(16): ${AppUtils.indexOfType(16)}")
        println("parseEpisodeNumber(\"EP05 1080p\"): ${AppUtils.parseEpisodeNumber("EP05 1080p")}")
        println("runJavaScript: ${AppUtils.runJavaScript("function greet(n) { return 'hi ' + n }", "greet", "you")}")
    }
}
