package buffers

/**
 * onEnd never takes retries below 0.
 */
class ListBuffer(var retries: Int) {

    var isEnded = false

    // Ending a call uses up one retry, down to 0.
    fun onEnd() {
        if (retries > 0) retries--
    }

    companion object {
        /**
         * One shared instance; finishCall returns it once retries run out.
         */
        @JvmField
        val EMPTY = ListBuffer(0)
    }
}
