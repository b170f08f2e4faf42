/*
 * A source URL together with the cache strategy and lifetime that a fetch built from it inherits.
 */
package source

class SourceRange(val source: String?, val strategy: Int, val ttl: Long)
