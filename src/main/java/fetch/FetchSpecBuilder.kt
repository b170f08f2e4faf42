/*
 * Fields are set one at a time and build copies them into a FetchSpec. ttl is -1 and the other
 * numbers are 0 until set.
 */
package fetch

class FetchSpecBuilder {
    var requestType = 0
    var headers: Map<String, Any?> = emptyMap()
    var ttl = -1L
    var cacheKey: String? = null
    var cacheStrategy = 0
    var path: String? = null
    var extraType = 0

    fun build() = FetchSpec(requestType, headers, ttl, cacheKey, cacheStrategy, path, extraType)
}
