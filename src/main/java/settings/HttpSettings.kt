/*
 * Process-wide mutable request options; when null, fetch uses RequestOptions.DEFAULT instead.
 */
package settings

import options.RequestOptions

object HttpSettings {
    @JvmStatic
    var requestOptions: RequestOptions? = null
}
