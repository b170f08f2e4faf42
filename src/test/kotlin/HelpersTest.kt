/*
 * Drives AppUtils' self-contained helpers with fixed inputs and checks exact results, including
 * the exception and message each one uses to reject bad input. Most tests build their own inputs
 * locally. macAddressOfAnInterface is the exception: it reads the host's real network interfaces
 * and /sys files, so its outcome depends on the machine it runs on.
 */
import app.util.AppUtils
import buffers.ListBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.EvaluatorException
import org.robolectric.RobolectricTestRunner
import runtime.ClassBackedType
import style.TextStyle
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.NetworkInterface
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun indexOfTypeAcceptsSingleFlagsOnly() {
        // Each single-bit flag from 1 to 256 maps to its bit position; for example, 16 is 1 shl 4
        // and gives 4.
        for (i in 0..8) assertEquals(i, AppUtils.indexOfType(1 shl i))
        // 0 has no bit set, 3 has two bits, and 512 is bit 9, past the highest accepted, so each
        // of them throws.
        for (type in listOf(0, 3, 512)) {
            assertThrows(IllegalArgumentException::class.java) { AppUtils.indexOfType(type) }
        }
    }

    @Test
    fun applyScaleByKind() {
        val unset = -3.4028235E38f
        // Kind 0 scales by the second dimension (0.5 × 1080 = 540), and kind 1 scales by the first
        // (0.5 × 1920 = 960).
        assertEquals(540f, AppUtils.applyScale(0, 0.5f, 1920, 1080), 0f)
        assertEquals(960f, AppUtils.applyScale(1, 0.5f, 1920, 1080), 0f)
        // Kind 2 returns the fraction unchanged.
        assertEquals(0.5f, AppUtils.applyScale(2, 0.5f, 1920, 1080), 0f)
        // The unset sentinel passes through unscaled, and an unknown kind such as 3 returns that
        // sentinel.
        assertEquals(unset, AppUtils.applyScale(0, unset, 1920, 1080), 0f)
        assertEquals(unset, AppUtils.applyScale(3, 0.5f, 1920, 1080), 0f)
    }

    @Test
    fun runJavaScriptCallsTheNamedFunction() {
        val join = "function join(a, b) { return a + '-' + b }"
        assertEquals("x-y", AppUtils.runJavaScript(join, "join", "x", "y"))
        assertThrows(EvaluatorException::class.java) { AppUtils.runJavaScript("function join( {", "join") }
        // The failed call still leaves no Rhino Context bound to this thread, so the next call
        // starts fresh and succeeds.
        assertNull(Context.getCurrentContext())
        assertEquals("1-2", AppUtils.runJavaScript(join, "join", "1", "2"))
    }

    @Test
    fun macAddressOfAnInterface() {
        val withAddress = NetworkInterface.getNetworkInterfaces().toList()
            .first { it.hardwareAddress?.isNotEmpty() == true && File("/sys/class/net/${it.name}/address").exists() }
        val expected = File("/sys/class/net/${withAddress.name}/address").readText().trim().uppercase()
        assertEquals(expected, AppUtils.getMacAddress(withAddress.name))
        // An unknown interface and loopback both give an empty string, not null.
        assertEquals("", AppUtils.getMacAddress("no-such-interface"))
        assertEquals("", AppUtils.getMacAddress("lo"))
    }

    @Test
    fun clampHoldsToTheRange() {
        // A value below the range gives the minimum, a value above gives the maximum, and a value
        // inside is returned unchanged.
        assertEquals(2, AppUtils.clamp(1, 2, 5))
        assertEquals(5, AppUtils.clamp(9, 2, 5))
        assertEquals(3, AppUtils.clamp(3, 2, 5))
    }

    @Test
    fun calendarCopyKeepsTheInstantInTheNewLocale() {
        val us = Calendar.getInstance(Locale.US).apply { timeInMillis = 1_000_000L }
        val copy = AppUtils.copyCalendarWithLocale(us, Locale.FRANCE)
        assertEquals(1_000_000L, copy.timeInMillis)
        // The first day of the week follows the new locale: Monday for France, where the US source
        // starts on Sunday.
        assertEquals(Calendar.MONDAY, copy.firstDayOfWeek)
        val before = System.currentTimeMillis()
        // A null source gives a calendar at the current time, so it is no earlier than the time
        // read just before the call.
        assertTrue(AppUtils.copyCalendarWithLocale(null, Locale.US).timeInMillis >= before)
    }

    @Test
    fun finishedCallComesBackUntilRetriesRunOut() {
        val pool = AppUtils.createPool()
        assertSame(pool, AppUtils.finishCall(pool))
        assertTrue(pool.isEnded)
        // One call returns the same pool, marked ended, with 9 retries left.
        assertEquals(9, pool.retries)
        repeat(8) { AppUtils.finishCall(pool) }
        // Eight more calls bring retries down to 1, and the call after that returns the shared
        // EMPTY buffer instead of the pool.
        assertSame(ListBuffer.EMPTY, AppUtils.finishCall(pool))
    }

    @Test
    fun javaClassOfATypeBoxesPrimitives() {
        assertSame(String::class.java, AppUtils.getJavaClass(ClassBackedType(String::class.java)))
        assertSame(String::class.java, AppUtils.getJavaObjectType(ClassBackedType(String::class.java)))
        // Primitive classes are boxed: int becomes Integer, boolean becomes Boolean and void
        // becomes Void. A reference class such as String comes back as it is.
        assertSame(Integer::class.java, AppUtils.getJavaObjectType(ClassBackedType(Integer.TYPE)))
        assertSame(java.lang.Boolean::class.java, AppUtils.getJavaObjectType(ClassBackedType(java.lang.Boolean.TYPE)))
        assertSame(Void::class.java, AppUtils.getJavaObjectType(ClassBackedType(Void.TYPE)))
    }

    @Test
    fun episodeNumberIgnoresQualityTokens() {
        // The 1080 in 1080p is skipped, so the episode number comes from EP05.
        assertEquals(5, AppUtils.parseEpisodeNumber("EP05 1080p"))
        // Titles starting with these two markers give -1 even though they carry digits.
        assertEquals(-1, AppUtils.parseEpisodeNumber("上集 01"))
        assertEquals(-1, AppUtils.parseEpisodeNumber("下集 02"))
        assertEquals(-1, AppUtils.parseEpisodeNumber("Finale"))
        // A number too large for Int gives -1.
        assertEquals(-1, AppUtils.parseEpisodeNumber("EP99999999999"))
    }

    @Test
    fun negativeValueIsNamedInTheError() {
        AppUtils.checkNonNegative("size", 0)
        val error = assertThrows(IllegalArgumentException::class.java) { AppUtils.checkNonNegative("size", -2) }
        // The message names the argument and shows the rejected value in parentheses.
        assertEquals("size (-2) must be >= 0", error.message)
    }

    @Test
    fun closeFailureIsSuppressedOnlyUnderACause() {
        val failing = Closeable { throw IOException("close") }
        // With no cause, the close failure propagates as it was thrown.
        assertEquals("close", assertThrows(IOException::class.java) { AppUtils.closeFinally(failing, null) }.message)
        val cause = RuntimeException("body")
        // With a cause, the close failure is added to it as suppressed and nothing is thrown.
        AppUtils.closeFinally(failing, cause)
        assertEquals("close", cause.suppressed.single().message)
    }

    @Test
    fun singletonListIsImmutable() {
        val list = AppUtils.singletonListOf("a")
        assertEquals(listOf("a"), list)
        assertThrows(UnsupportedOperationException::class.java) { (list as MutableList<Any?>).add("b") }
    }

    @Test
    fun mergeFilterSetsWithoutAndWithAGroup() {
        val bold = TextStyle().apply { bold = true; fontSize = 10f }
        val big = TextStyle().apply { fontSize = 20f; color = 1 }
        val styles = mapOf("bold" to bold, "big" to big)
        assertNull(AppUtils.mergeFilterSets(null, null, styles))
        // With no group and a single id, the stored style itself comes back, not a copy, so
        // changing it changes the map's entry.
        assertSame(bold, AppUtils.mergeFilterSets(null, arrayOf("bold"), styles))
        val merged = AppUtils.mergeFilterSets(null, arrayOf("bold", "big"), styles)!!
        // Earlier ids win: fontSize 10 from bold beats big's 20, while color 1 fills in from big.
        assertArrayEquals(arrayOf<Any?>(true, 10f, 1), arrayOf<Any?>(merged.bold, merged.fontSize, merged.color))

        val group = TextStyle().apply { fontSize = 30f }
        // A group is filled in place and returned. Its own fontSize 30 outranks both styles, and
        // bold and color fill in from them.
        assertSame(group, AppUtils.mergeFilterSets(group, arrayOf("bold", "big"), styles))
        assertArrayEquals(arrayOf<Any?>(true, 30f, 1), arrayOf<Any?>(group.bold, group.fontSize, group.color))
        val untouched = TextStyle()
        // An empty id array leaves the group exactly as it was.
        assertSame(untouched, AppUtils.mergeFilterSets(untouched, emptyArray(), styles))
        assertNull(untouched.fontSize)
    }
}
