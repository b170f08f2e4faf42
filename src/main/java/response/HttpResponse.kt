/*
 * An HTTP status code paired with a response body that may be null.
 */
package response

class HttpResponse(val code: Int, val body: ByteArray?)
