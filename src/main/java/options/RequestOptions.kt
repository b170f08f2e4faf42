/*
 * An empty options type; DEFAULT is the shared instance that fetch falls back to.
 */
package options

class RequestOptions {

    companion object {
        @JvmField
        val DEFAULT = RequestOptions()
    }
}
