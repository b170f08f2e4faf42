// Stand-in for an outside web SDK's HTML helper: hands on to Android's own Html.fromHtml.
package com.tencent.smtt.sdk

import android.text.Html
import android.text.Spanned

object oOoOoOoOoOoOoO0o_2 {
    @JvmStatic
    fun OoOo0oO0o0o0oOo0(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}
