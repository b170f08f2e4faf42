/*
 * A single mutable slot; getWrappedDatabase keeps its latest wrapper here.
 */
package holders

class ReferenceHolder {
    var value: Any? = null
}
