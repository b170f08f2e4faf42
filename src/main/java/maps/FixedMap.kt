/*
 * A read-only snapshot that copies the input in insertion order and rejects every write.
 */
package maps

import java.util.Collections

class FixedMap(map: Map<String, Any?>) : Map<String, Any?> by Collections.unmodifiableMap(LinkedHashMap(map)) {

    companion object {
        @JvmField
        val EMPTY = FixedMap(emptyMap())
    }
}
