/*
 * A test double for AppUtils. Every hook either records its argument in a public list or counter,
 * or returns a fixed harmless value, so tests can check what AppUtils passed to it. Item ids come
 * from the constructor map, and an item missing from the map gets null.
 */
import android.graphics.Typeface
import android.view.View
import app.util.AppUtils
import counter.CountTarget
import request.HttpRequest
import response.HttpResponse

/** A caller's subclass that keeps what AppUtils hands it; executeRequest answers with the request's body. */
class RecordingUtils(private val ids: Map<Any?, Long> = emptyMap()) : AppUtils() {
    val requests = ArrayList<HttpRequest>()
    val responses = ArrayList<HttpResponse>()
    val removed = ArrayList<Any?>()
    val itemLists = ArrayList<List<Any?>>()
    var mapped = 0

    /**
     * The request is recorded before the response is created, so requests and responses stay
     * index-aligned. The status is always 200.
     */
    override fun executeRequest(request: HttpRequest): HttpResponse {
        requests.add(request)
        return HttpResponse(200, request.body).also { responses.add(it) }
    }

    override fun getItemId(item: Any?): Long? = ids[item]
    /**
     * Counts calls so a test can tell whether mapToList reached this hook; unknown items map to
     * null.
     */
    override fun mapList(items: List<Any?>): List<Any?> {
        mapped++
        return items.map { ids[it] }
    }
    override fun removeById(id: Any?) { removed.add(id) }
    override fun setItems(items: ArrayList<Any?>) { itemLists.add(items) }

    override fun getCacheSize() = 0
    override fun setCacheSize(size: Int) {}
    override fun getTitle(): String? = null
    override fun findViewById(id: Int): View? = null
    override fun getCount(owner: CountTarget?) = 0
    override fun getScaleFactor() = 1f
    override fun setTypeface(typeface: Typeface?, flag: Boolean) {}
    override fun release() {}
    override fun isEnabled() = true
    override fun readBytes(offset: Int, buffer: ByteArray?) = 0
}
