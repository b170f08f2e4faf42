/*
 * Runs AppUtils' Android-facing helpers under Robolectric against real framework objects:
 * configurations, intents resolved through the shadow package manager, an in-memory SQLite
 * database, spans, views and a fake libc file. Several tests patch process-wide static state: the
 * Build ABI fields, the Android root directory, AppUtils' trace method and archType. Each of those
 * tests saves the old value first and restores it in finally, because static state outlives a
 * single test in the same run. register is the shared setup step for any test that needs an intent
 * to resolve.
 */
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.os.LocaleList
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import app.util.AppUtils
import app.util.AppUtils.Compat.getLocaleCompat
import com.fongmi.android.tv.App
import holders.ReferenceHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrace
import org.robolectric.util.ReflectionHelpers
import sqlite.SqlStatement
import subtitle.CueBuilder
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AndroidHelpersTest {

    /**
     * Holds the fake libc file; JUnit deletes the folder after each test.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private val app get() = App.instance

    /**
     * Robolectric's package manager only resolves an intent to a component that has been added as
     * an activity and given a matching filter, so this helper registers both.
     */
    private fun register(component: ComponentName, filter: IntentFilter) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, filter)
    }

    @Test
    fun localeCompatIsTheFirstLocale() {
        val config = Configuration()
        config.setLocales(LocaleList(Locale.FRANCE, Locale.US))
        // The result is the first entry of the locale list, not the JVM default locale.
        assertEquals(Locale.FRANCE, config.getLocaleCompat())
    }

    @Test
    fun chooserExcludesOnlyThisAppsActivities() {
        val own = ComponentName(app.packageName, "${app.packageName}.Share")
        val other = ComponentName("other.app", "other.app.Share")
        // Both components accept text/plain sends, so only their package tells them apart.
        for (component in listOf(own, other)) {
            register(component, IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain") })
        }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        val chooser = AppUtils.createSelfExcludingChooser(send)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // Only the component in this app's package is excluded; other.app's Share stays on offer.
        assertArrayEquals(arrayOf(own), chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS))
    }

    @Test
    fun supportsPrimaryOrSecondaryAbiIgnoringCase() {
        val primary = Build.CPU_ABI
        val secondary = Build.CPU_ABI2
        try {
            ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI", "x86_64")
            ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI2", "arm64-v8a")
            // Matching ignores case and checks both fields: X86_64 matches the primary ABI and
            // ARM64-v8a matches the secondary.
            assertTrue(AppUtils.supportsAbi("X86_64"))
            assertTrue(AppUtils.supportsAbi("ARM64-v8a"))
            assertFalse(AppUtils.supportsAbi("mips"))
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI", primary)
            ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI2", secondary)
        }
    }

    @Test
    fun traceEnabledFollowsTheHost() {
        // Robolectric reports tracing as enabled by default, and ShadowTrace.setEnabled changes
        // the answer.
        assertTrue(AppUtils.isTraceEnabled())
        ShadowTrace.setEnabled(false)
        assertFalse(AppUtils.isTraceEnabled())
        ShadowTrace.setEnabled(true)
        // These calls went through the default path and left the reflective method field null.
        assertNull(AppUtils.isTagEnabledMethod)
    }

    @Test
    fun reflectiveTraceRethrowsWhatIsTagEnabledThrows() {
        try {
            AppUtils.isTagEnabledMethod = javaClass.getMethod("failing", java.lang.Long.TYPE)
            // Once the field holds a method, isTraceEnabled invokes it. The IllegalStateException
            // thrown inside comes back unwrapped, not as InvocationTargetException.
            assertThrows(IllegalStateException::class.java) { AppUtils.isTraceEnabled() }
        } finally {
            AppUtils.isTagEnabledMethod = null
        }
    }

    @Test
    fun libcArchComesFromTheElfHeader() {
        val root = ReflectionHelpers.getStaticField<File>(Environment::class.java, "DIR_ANDROID_ROOT")
        val libc = File(temp.root, "lib/libc.so").apply { parentFile!!.mkdirs() }
        fun archOf(machine: Int): Int {
            // e_machine is a little-endian 16-bit field at offset 18 of an ELF header. For
            // example, 183 is written as byte 183 at offset 18 and 0 at offset 19, and every other
            // byte stays zero.
            libc.writeBytes(ByteArray(20).also { it[18] = machine.toByte(); it[19] = (machine shr 8).toByte() })
            return AppUtils.getLibcArch()
        }
        try {
            ReflectionHelpers.setStaticField(Environment::class.java, "DIR_ANDROID_ROOT", temp.root)
            // The value 40 maps to code 2, while 183 and 0x3E both map to 5.
            assertEquals(2, archOf(40))
            assertEquals(5, archOf(183))
            assertEquals(5, archOf(0x3E))
            libc.delete()
            // With the file gone, the result is still 5, the value the last two headers gave.
            assertEquals(5, AppUtils.getLibcArch())
        } finally {
            ReflectionHelpers.setStaticField(Environment::class.java, "DIR_ANDROID_ROOT", root)
            // Sets the static archType back to 1 along with the root directory, so later tests
            // start from that value.
            AppUtils.archType = 1
        }
    }

    @Test
    fun columnsAreFoundByNameOrBacktickedName() {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE t (id INTEGER, name TEXT)")
        // The alias is a double-quoted identifier whose text includes the backticks, so the cursor
        // reports this column as `nick` with the backticks kept.
        db.rawQuery("SELECT id, name AS \"`nick`\" FROM t", null).use { cursor ->
            val stmt = SqlStatement(cursor)
            assertEquals(0, AppUtils.getColumnIndex(stmt, "id"))
            // The lookup strips the backticks from the reported name before comparing.
            assertEquals(1, AppUtils.findColumnIndexIgnoringQuotes(stmt, "nick"))
            assertEquals(1, AppUtils.getColumnIndexOrThrow(stmt, "nick"))
            val error = assertThrows(IllegalArgumentException::class.java) { AppUtils.getColumnIndexOrThrow(stmt, "age") }
            // A missing name throws, and the message lists every column as the cursor reports it,
            // backticks included.
            assertEquals("Column 'age' does not exist. Available columns: [id, `nick`]", error.message)
        }
        db.close()
    }

    @Test
    fun sizeSpansAreRemovedFromACopy() {
        val styled = SpannableString("subtitle")
        val bold = StyleSpan(Typeface.BOLD)
        styled.setSpan(AbsoluteSizeSpan(10), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        styled.setSpan(RelativeSizeSpan(2f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        styled.setSpan(bold, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val cue = CueBuilder().apply {
            // SpannedString is immutable, so removeSizeSpans has to put a new text into the cue
            // instead of editing spans in place.
            text = SpannedString(styled)
            textSize = 12f
            textSizeType = 1
            cachedText = "cached"
        }
        AppUtils.removeSizeSpans(cue)
        // -3.4028235E38f is -Float.MAX_VALUE, the same starting value CueBuilder gives textSize.
        assertEquals(-3.4028235E38f, cue.textSize)
        assertEquals(Int.MIN_VALUE, cue.textSizeType)
        assertNull(cue.cachedText)
        val text = cue.text as Spanned
        assertEquals("subtitle", text.toString())
        // Both size span kinds are gone; only the bold StyleSpan survives, over the same
        // characters.
        assertEquals(listOf(StyleSpan::class.java), text.getSpans(0, text.length, Any::class.java).map { it.javaClass })
    }

    @Test
    fun htmlBecomesTrimmedLines() {
        // Tracing the input: &nbsp; and U+3000 disappear entirely, which joins Hello and world.
        // Each paragraph and the br end a line, spaces at line ends are trimmed, and a final
        // newline is kept.
        assertEquals("Helloworld\nLine\ntwo\n", AppUtils.stripHtml("<p>&nbsp;Hello\u3000world </p><p> Line<br>two</p>"))
    }

    @Test
    fun childOfWalksUpTheParents() {
        val outer = LinearLayout(app)
        val inner = LinearLayout(app).also { outer.addView(it) }
        val view = View(app).also { inner.addView(it) }
        assertTrue(AppUtils.isChildOf(outer, view))
        // A view counts as being inside itself.
        assertTrue(AppUtils.isChildOf(outer, outer))
        // A detached view has no parents to walk, so the result is false.
        assertFalse(AppUtils.isChildOf(inner, View(app)))
    }

    /**
     * Keeps the intent handed to startActivity and throws the IllegalStateException that the test
     * expects back from restartApp. Any step restartApp would take after starting never runs here.
     */
    class RecordingActivity : Activity() {
        var started: Intent? = null
        override fun startActivity(intent: Intent) {
            started = intent
            throw IllegalStateException("no restart in a test")
        }
    }

    @Test
    fun restartStartsTheLaunchActivityInAClearedTask() {
        val activity = Robolectric.buildActivity(RecordingActivity::class.java).get()
        // No launcher is registered yet, so restartApp hits a NullPointerException before it
        // reaches startActivity, which would have thrown IllegalStateException instead.
        assertThrows(NullPointerException::class.java) { AppUtils.restartApp(activity) }

        val main = ComponentName(app.packageName, "${app.packageName}.Main")
        register(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertThrows(IllegalStateException::class.java) { AppUtils.restartApp(activity) }
        val intent = activity.started!!
        assertEquals(main, intent.component)
        // The flags are exactly these two, with nothing else added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
    }

    @Test
    fun wrapperIsKeptPerDatabase() {
        val holder = ReferenceHolder()
        val first = SQLiteDatabase.create(null)
        val second = SQLiteDatabase.create(null)
        val wrapper = AppUtils.getWrappedDatabase(holder, first)
        assertSame(first, wrapper.database)
        // A second call for the same database returns the cached wrapper.
        assertSame(wrapper, AppUtils.getWrappedDatabase(holder, first))
        // A different database gets a new wrapper, which replaces the one in holder.
        val other = AppUtils.getWrappedDatabase(holder, second)
        assertNotSame(wrapper, other)
        assertSame(second, other.database)
        assertSame(other, holder.value)
        first.close()
        second.close()
    }

    companion object {
        @JvmStatic
        fun failing(tag: Long): Boolean = throw IllegalStateException("tag $tag")
    }
}
