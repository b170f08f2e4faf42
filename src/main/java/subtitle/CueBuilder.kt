/*
 * Subtitle cue state. textSize and textSizeType start at the sentinels that mean "unset".
 */
package subtitle

class CueBuilder {
    var text: CharSequence? = null
    var textSize = -Float.MAX_VALUE
    var textSizeType = Int.MIN_VALUE
    var cachedText: CharSequence? = null
}
