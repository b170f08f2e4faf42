package uris

import java.net.URI

object UriResolver {
    /** url resolved against base; a null url gives base. */
    @JvmStatic
    fun resolve(url: String?, base: String?): String? =
        if (url == null) base else URI(base).resolve(url).toString()
}
