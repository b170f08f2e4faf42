package subtitle

class CueBuilder {
    var text: CharSequence? = null
    var textSize = -3.4028235E38f
    var textSizeType = Int.MIN_VALUE
    var cachedText: CharSequence? = null
}
