/*
 * Checks how AppUtils turns calls into HttpRequests for executeRequest, using RecordingUtils to
 * capture them in call order. It covers header handling for POST and GET, the fallback request
 * options, which items reach the removal and list hooks, and how createFetchRequest builds a
 * FetchSpec from a source. Tests read captured requests by index, so each index matches one call.
 */
import app.util.AppUtils
import maps.FixedMap
import options.RequestOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.HttpSettings
import source.SourceEntry
import source.SourceLink
import source.SourceRange

@RunWith(RobolectricTestRunner::class)
class RequestsTest {

    /**
     * Content-Type is expected as a one-element list, not as the plain string the caller passed.
     */
    private val json = listOf("application/json")

    @Test
    fun executePostSendsBodyAndReplacesContentType() {
        val utils = RecordingUtils()
        val body = "{}".toByteArray()
        val options = RequestOptions()
        val response = utils.executePost("https://a.b/p", mapOf("X" to "1", "Content-Type" to "text/plain"), body, options)
        assertSame(utils.responses.single(), response)
        val request = utils.requests.single()
        assertEquals("POST", request.method)
        assertEquals("https://a.b/p", request.url)
        assertArrayEquals(body, request.body)
        assertSame(options, request.options)
        // The caller's text/plain is replaced rather than kept alongside the JSON type, and X
        // keeps its plain string value.
        assertEquals(mapOf("X" to "1", "Content-Type" to json), request.headers)

        utils.executePost("https://a.b/p", null, body, options)
        // Null headers still get the JSON Content-Type.
        assertEquals(mapOf("Content-Type" to json), utils.requests[1].headers)
    }

    @Test
    fun executeGetSendsExactlyTheCallersHeaders() {
        val utils = RecordingUtils()
        val options = RequestOptions()
        val response = utils.executeGet("https://a.b/g", mapOf("X" to "1"), options)
        assertSame(utils.responses.single(), response)
        val request = utils.requests.single()
        assertEquals("GET", request.method)
        assertEquals("https://a.b/g", request.url)
        // GET adds nothing, so the headers are exactly the caller's.
        assertEquals(mapOf("X" to "1"), request.headers)
        assertSame(options, request.options)

        utils.executeGet("https://a.b/g", null, null)
        // Null headers become an empty map, not null.
        assertTrue(utils.requests[1].headers.isEmpty())
    }

    @Test
    fun fetchUsesConfiguredOptionsElseDefault() {
        // The global setting is saved here and restored in finally, so other tests see the value
        // they started with.
        val before = HttpSettings.requestOptions
        try {
            val utils = RecordingUtils()
            HttpSettings.requestOptions = null
            utils.fetch("https://a.b/f")
            // A null setting falls back to the shared DEFAULT instance, not to a new one.
            assertSame(RequestOptions.DEFAULT, utils.requests[0].options)
            assertEquals("GET", utils.requests[0].method)

            val configured = RequestOptions()
            HttpSettings.requestOptions = configured
            utils.fetch("https://a.b/f")
            assertSame(configured, utils.requests[1].options)
        } finally {
            HttpSettings.requestOptions = before
        }
    }

    @Test
    fun itemsWithIdMinusOneAreHandedOn() {
        val utils = RecordingUtils(mapOf("a" to -1L, "b" to 2L, "c" to -1L))
        utils.removeItem("b")
        utils.removeItem("a")
        // Only the item with id -1 is passed on, and removeById receives the item itself, not its
        // id.
        assertEquals(listOf("a"), utils.removed)

        utils.mapToList(listOf("a", "b", "c"))
        // Items with id -1 are kept in their original order and handed to setItems.
        assertEquals(listOf(listOf("a", "c")), utils.itemLists)

        // When no item has id -1, setItems is skipped. An empty list does not even reach mapList,
        // so mapped counts only the first two calls.
        utils.mapToList(listOf("b"))
        utils.mapToList(emptyList())
        assertEquals(1, utils.itemLists.size)
        assertEquals(2, utils.mapped)
    }

    @Test
    fun createFetchRequestResolvesAgainstTheSource() {
        val range = SourceRange("https://a.b/dir/index", 3, 60L)
        val spec = AppUtils.createFetchRequest(SourceEntry("/own/path", emptyList()), "item?x=1", range, 7)
        assertEquals(1, spec.requestType)
        assertEquals(60L, spec.ttl)
        assertEquals(3, spec.cacheStrategy)
        assertSame(FixedMap.EMPTY, spec.headers)
        assertEquals("https://a.b/dir/item?x=1", spec.cacheKey)
        assertEquals("/own/path", spec.path)
        assertEquals(7, spec.extraType)

        // With no own path, the path comes from the SourceLink in extras, resolved against the
        // source, so ../up from /dir/index gives /up. A null url leaves the cache key as the
        // source itself.
        val fallback = AppUtils.createFetchRequest(SourceEntry(null, listOf(SourceLink("../up"))), null, range, 0)
        assertEquals("https://a.b/up", fallback.path)
        assertEquals("https://a.b/dir/index", fallback.cacheKey)
    }
}
