package style

/**
 * null in a field means unset, so inherit can fill it.
 */
class TextStyle {
    var fontFamily: String? = null
    var fontSize: Float? = null
    var color: Int? = null
    var bold: Boolean? = null
    var italic: Boolean? = null

    /** Takes each value that other has set and this one has not. */
    fun inherit(other: TextStyle?) {
        // A null other leaves every value as it is.
        if (other == null) return
        fontFamily = fontFamily ?: other.fontFamily
        fontSize = fontSize ?: other.fontSize
        color = color ?: other.color
        bold = bold ?: other.bold
        italic = italic ?: other.italic
    }
}
