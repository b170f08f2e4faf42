/*
 * A source's own path, which may be null, plus a list of extra entries such as links.
 */
package source

class SourceEntry(private val path: String?, val extras: List<Any?>) {
    fun getPath(): String? = path
}
