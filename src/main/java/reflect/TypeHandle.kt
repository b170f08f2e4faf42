/*
 * A marker interface for a type; ClassBackedType implements it with a Class.
 */
package reflect

interface TypeHandle
