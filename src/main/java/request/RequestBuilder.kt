/*
 * A mutable request under construction. headers starts as an empty insertion-ordered map, and
 * HttpRequest copies it.
 */
package request

import options.RequestOptions

class RequestBuilder(val kind: Int) {
    var method: String? = null
    var url: String? = null
    var body: ByteArray? = null
    var headers: Map<String, Any?> = LinkedHashMap()
    var options: RequestOptions? = null
}
