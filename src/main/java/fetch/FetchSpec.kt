/*
 * An immutable fetch description that FetchSpecBuilder builds and createFetchRequest returns.
 */
package fetch

class FetchSpec(
    val requestType: Int,
    val headers: Map<String, Any?>,
    val ttl: Long,
    val cacheKey: String?,
    val cacheStrategy: Int,
    val path: String?,
    val extraType: Int
)
