/*
 * An exception that carries only a message, and the message may be null.
 */
package errors

class HttpException(message: String?) : Exception(message)
