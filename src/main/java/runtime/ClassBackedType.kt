/*
 * A TypeHandle backed by a Java Class, which getTypeClass returns unchanged.
 */
package runtime

import reflect.TypeHandle

class ClassBackedType(private val cls: Class<*>) : TypeHandle {
    fun getTypeClass(): Class<*> = cls
}
