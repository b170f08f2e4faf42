/*
 * Declares an abstract base whose subclasses supply item lookup, request execution and other
 * hooks, plus a companion of unrelated static helpers. The concrete item methods call getItemId or
 * mapList and pass on only items whose id comes back as -1, to removeById or setItems. executePost
 * and executeGet fill a RequestBuilder, wrap it in an HttpRequest and hand it to the subclass's
 * executeRequest, and fetch goes through executeGet. The companion keeps shared static state: a
 * cached reflective trace lookup and the last detected libc architecture, the latter written under
 * a lock on the class.
 */
package app.util

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.os.Trace
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import buffers.ListBuffer
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.fongmi.android.tv.App
import counter.CountTarget
import database.DatabaseWrapper
import errors.HttpException
import fetch.FetchSpec
import fetch.FetchSpecBuilder
import holders.ReferenceHolder
import maps.FixedMap
import options.RequestOptions
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import reflect.TypeHandle
import request.HttpRequest
import request.RequestBuilder
import response.HttpResponse
import runtime.ClassBackedType
import settings.HttpSettings
import source.SourceEntry
import source.SourceLink
import source.SourceRange
import sqlite.SqlStatement
import style.TextStyle
import subtitle.CueBuilder
import uris.UriResolver
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.NetworkInterface
import java.util.Calendar
import java.util.Collections
import java.util.Locale

/**
 * Subclasses must implement every abstract member; onSetup, onStart and onStop default to doing
 * nothing.
 */
abstract class AppUtils {

    open fun onSetup(
        ctx: android.content.Context?,
        glide: Glide?,
        registry: Registry?
    ) {}

    abstract fun getCacheSize(): Int
    abstract fun setCacheSize(size: Int)

    open fun onStart() {}
    open fun onStop() {}

    /**
     * removeItem and mapToList treat an id of -1 as the signal to pass an item on; any other value
     * leaves it alone.
     */
    abstract fun getItemId(item: Any?): Long?
    abstract fun mapList(items: List<Any?>): List<Any?>
    abstract fun removeById(id: Any?)
    abstract fun getTitle(): String?
    abstract fun findViewById(id: Int): View?
    abstract fun getCount(owner: CountTarget?): Int
    abstract fun getScaleFactor(): Float
    abstract fun setTypeface(typeface: Typeface?, flag: Boolean)
    abstract fun release()
    abstract fun isEnabled(): Boolean

    @Throws(HttpException::class, IOException::class)
    abstract fun executeRequest(request: HttpRequest): HttpResponse

    abstract fun readBytes(offset: Int, buffer: ByteArray?): Int

    /**
     * mapToList calls this once, with only the items whose id came back as -1, and only when there
     * is at least one.
     */
    abstract fun setItems(items: ArrayList<Any?>)

    open fun removeItem(item: Any?) {
        // let runs on the possibly null id; a null id never equals -1L, so nothing is removed.
        getItemId(item).let { if (it == -1L) removeById(item) }
    }

    // Hands every item whose returned id is -1 on to setItems
    open fun mapToList(list: List<Any?>) {
        // An empty list returns before mapList is called at all.
        if (list.isEmpty()) return
        val ids = mapList(list)
        val args = ArrayList<Any?>()
        for (i in ids.indices) {
            // Example: list [a, b, c] with ids [5, -1, -1] passes [b, c] to setItems.
            if ((ids[i] as Long) == -1L) args.add(list[i])
        }
        if (args.isNotEmpty()) setItems(args)
    }

    @Throws(HttpException::class, IOException::class)
    open fun executePost(
        url: String?,
        headers: Map<String, Any?>?,
        body: ByteArray?,
        options: RequestOptions?
    ): HttpResponse {
        // Caller headers are copied into a fresh map first, so the JSON Content-Type written next
        // replaces any value under that exact key and the caller's map is left unchanged.
        val allHeaders = HashMap<String, Any?>()
        if (headers != null) {
            allHeaders.putAll(headers)
        }
        allHeaders["Content-Type"] = Collections.singletonList("application/json")
        val builder = RequestBuilder(0)
        builder.method = "POST"
        builder.url = url
        builder.body = body
        @Suppress("UNCHECKED_CAST")
        val requestHeaders = builder.headers as LinkedHashMap<String, Any?>
        // Clearing drops whatever headers the builder started with, so the request carries exactly
        // the merged map.
        requestHeaders.clear()
        requestHeaders.putAll(allHeaders)
        builder.options = options
        return executeRequest(HttpRequest(builder))
    }

    @Throws(HttpException::class, IOException::class)
    open fun fetch(url: String?): HttpResponse {
        // Falls back to RequestOptions.DEFAULT when no options are configured; no headers are
        // sent.
        val configured = HttpSettings.requestOptions
        return executeGet(url, null, configured ?: RequestOptions.DEFAULT)
    }

    @Throws(HttpException::class, IOException::class)
    open fun executeGet(url: String?, headers: Map<String, Any?>?, options: RequestOptions?): HttpResponse {
        val builder = RequestBuilder(0)
        builder.method = "GET"
        builder.url = url
        @Suppress("UNCHECKED_CAST")
        val requestHeaders = builder.headers as LinkedHashMap<String, Any?>
        // Same clearing as in executePost; a null headers map leaves the request with none.
        requestHeaders.clear()
        if (headers != null) {
            requestHeaders.putAll(headers)
        }
        builder.options = options
        return executeRequest(HttpRequest(builder))
    }

    companion object Compat {

        @JvmStatic
        fun Configuration.getLocaleCompat(): Locale {
            // From API 24 the configuration holds a locale list and its first entry is the primary
            // one; older versions expose only the deprecated single locale.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locales.get(0)
            } else {
                @Suppress("DEPRECATION")
                locale
            }
        }

        @JvmStatic
        fun indexOfType(type: Int): Int {
            return when (type) {
                1 -> 0
                2 -> 1
                4 -> 2
                8 -> 3
                16 -> 4
                32 -> 5
                64 -> 6
                128 -> 7
                256 -> 8
                else -> throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$type")
            }
        }

        /**
         * -Float.MAX_VALUE is the "unset" value. It passes through unchanged, and
         * it is also returned for any textSizeType other than 0, 1 or 2. Example: textSize 0.5 with
         * textSizeType 0 and densityY 1080 gives 540.
         */
        @JvmStatic
        fun applyScale(textSizeType: Int, textSize: Float, densityX: Int, densityY: Int): Float {
            // Checked before the type, so the unset value is never multiplied by a density.
            if (textSize == -Float.MAX_VALUE) return -Float.MAX_VALUE
            return when (textSizeType) {
                0 -> textSize * densityY.toFloat()
                1 -> textSize * densityX.toFloat()
                2 -> textSize
                else -> -Float.MAX_VALUE
            }
        }

        @JvmStatic
        fun createSelfExcludingChooser(intent: Intent): Intent {
            // Collects this app's own activities that can handle the intent, so they can be left
            // out of the chooser.
            val matches = mutableListOf<ComponentName>()
            App.instance.packageManager
                .let { p ->
                    p.queryIntentActivities(intent, 0)
                        .forEach { info ->
                            info.activityInfo.packageName.let {
                                if (it == App.instance.packageName) matches.add(
                                    ComponentName(
                                        it,
                                        info.activityInfo.name
                                    )
                                )
                            }
                        }
                }
            // EXTRA_EXCLUDE_COMPONENTS is honored from API 24; below that the plain chooser may
            // still list this app's activities.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Intent.createChooser(
                intent,
                null
            ).putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, matches.toTypedArray<Parcelable>())
            else {
                Intent.createChooser(intent, null)
            }
        }

        @JvmStatic
        fun runJavaScript(script: String, name: String, vararg args: String): String {
            try {
                val ctx = Context.enter()
                // Level -1 runs Rhino in interpreted mode, which avoids generating JVM bytecode
                // that Android cannot load.
                ctx.optimizationLevel = -1
                val scope = ctx.initSafeStandardObjects()
                // Evaluating the script defines its top-level functions in scope; the function is
                // then looked up by the same name that labels the source, and a global of that
                // name that is not a Function fails the cast.
                ctx.evaluateString(scope, script, name, 1, null)
                val fn = scope[name, scope] as Function
                // The scope serves as both the parent scope and this; the string arguments are
                // passed as they are and the result is turned into a string with toString.
                return fn.call(ctx, scope, scope, args).toString()
            } finally {
                // Pairs with Context.enter so the thread's Rhino context is released both on
                // success and on any exception.
                Context.exit()
            }
        }

        @JvmStatic
        fun getMacAddress(interfaceName: String?): String {
            try {
                val str = StringBuilder()
                // getByName gives null for an unknown interface, and the resulting exception is
                // caught below, giving the empty result.
                val macBytes: ByteArray? =
                    NetworkInterface.getByName(interfaceName).hardwareAddress
                if (macBytes == null) {
                    return ""
                }
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon; a Byte is formatted
                    // unsigned, so -1 prints as FF. Example: bytes 0A, 1B give "0A:1B:" before the
                    // trailing colon is removed.
                    str.append(String.format("%02X:", b))
                }
                if (str.isNotEmpty()) {
                    str.deleteCharAt(str.length - 1)
                }
                return str.toString()
            } catch (e: Exception) {
                return ""
            }
        }

        @JvmStatic
        fun clamp(value: Int, min: Int, max: Int): Int {
            // Expects min <= max; if not, values below min return min even though it exceeds max.
            // Example: clamp(15, 0, 10) gives 10.
            if (value < min) return min
            if (value > max) return max
            return value
        }

        @JvmStatic
        fun supportsAbi(abi: String?): Boolean {
            @Suppress("DEPRECATION")
            val primaryAbi = Build.CPU_ABI
            // The match is case-insensitive, and an empty primary ABI falls through to the
            // secondary check.
            if (!TextUtils.isEmpty(primaryAbi) && primaryAbi.equals(abi, ignoreCase = true)) {
                return true
            }
            var secondaryAbi: String? = null
            try {
                // Read reflectively; where the field is absent or not a string, secondaryAbi stays
                // null and the result is false.
                val value = Build::class.java.getDeclaredField("CPU_ABI2").get(null)
                if (value is String) {
                    secondaryAbi = value
                }
            } catch (e: Exception) {
            }
            return !TextUtils.isEmpty(secondaryAbi) && secondaryAbi.equals(abi, ignoreCase = true)
        }

        @JvmStatic
        fun isTraceEnabled(): Boolean {
            try {
                // The public Trace.isEnabled call is tried only while no reflective method is
                // cached; on platforms without it the errors caught below lead to the reflective
                // path.
                if (isTagEnabledMethod == null) return Trace.isEnabled()
            } catch (e: NoSuchMethodError) {
                // falls back to the reflective lookup below
            } catch (e: NoClassDefFoundError) {
            }
            try {
                // The tag and method are looked up once and kept in the companion fields, so later
                // calls go straight to invoke.
                if (isTagEnabledMethod == null) {
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java
                        .getMethod("isTagEnabled", java.lang.Long.TYPE)
                }
                return isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // An exception thrown by isTagEnabled itself is rethrown as is if unchecked,
                // otherwise wrapped; only lookup failures are logged and end in false.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                Log.v(
                    "Trace", "Unable to call isTagEnabled via reflection",
                    e
                )
            }
            return false
        }

        @JvmStatic
        fun copyCalendarWithLocale(calendar: Calendar?, locale: Locale): Calendar {
            if (calendar == null) {
                // A null calendar yields the current time in the given locale.
                return Calendar.getInstance(locale)
            }

            // Only the instant is copied; the new calendar takes the default time zone and its
            // field rules from the locale, not from the source.
            val timeInMillis = calendar.timeInMillis
            return Calendar.getInstance(locale).apply {
                this.timeInMillis = timeInMillis
            }
        }

        @JvmStatic
        fun finishCall(call: ListBuffer): ListBuffer {
            // onEnd runs before the ended flag is set. The call is returned only if it has retries
            // left; otherwise the shared EMPTY buffer is returned in its place.
            call.onEnd()
            call.isEnded = true
            if (call.retries > 0) return call
            else return ListBuffer.EMPTY
        }

        @JvmStatic
        fun getLibcArch(): Int {
            // The lock on the class serializes writes to archType, which all callers share.
            synchronized(AppUtils::class.java) {
                val header = ByteArray(20)
                (File(Environment.getRootDirectory(), "lib/libc.so")).let {
                    if (it.canRead()) {
                        var rand: RandomAccessFile? = null
                        try {
                            rand = RandomAccessFile(it, "r")
                            // A file shorter than 20 bytes makes readFully throw, which is caught
                            // below, and archType keeps its previous value.
                            rand.readFully(header)
                            // e_machine field of the ELF header, little-endian
                            val machine = ((header[19].toInt() and 0xFF) shl 8) or (header[18].toInt() and 0xFF)
                            // An unrecognized machine value is only logged, so the previous
                            // archType, initially 1, is returned.
                            when (machine) {
                                3 -> archType = 3

                                40 -> archType = 2

                                183 -> archType = 5

                                8 -> archType = 4

                                else -> Log.e(
                                    "NativeBitmapFactory", "libc.so is unknown arch: "
                                            + Integer.toHexString(machine)
                                )
                            }
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } finally {
                            if (rand != null) {
                                try {
                                    rand.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
                // Also reached when libc is unreadable, returning the current value unchanged.
                return archType
            }
        }

        @JvmField
        var traceTagApp: Long = 0

        @JvmField
        var isTagEnabledMethod: Method? = null

        @JvmField
        var archType: Int = 1

        @JvmStatic
        fun getColumnIndexOrThrow(stmt: SqlStatement, name: String): Int {
            // Tries the exact, backquoted and, on older platforms, table-prefixed forms of the
            // name.
            val index = findColumnIndexIgnoringQuotes(stmt, name)
            if (index >= 0) return index

            // Lists every column name so the error shows what the statement actually returns.
            val availableColumns = ArrayList<String>(stmt.getColumnCount()).apply {
                for (i in 0 until stmt.getColumnCount()) {
                    add(stmt.getColumnName(i))
                }
            }

            throw IllegalArgumentException(
                "Column '$name' does not exist. Available columns: $availableColumns"
            )
        }

        @JvmStatic
        fun getJavaClass(type: TypeHandle): Class<*> {
            // Any TypeHandle that is not a ClassBackedType fails this cast with
            // ClassCastException.
            return (type as ClassBackedType).getTypeClass()
        }

        @JvmStatic
        fun getJavaObjectType(type: TypeHandle): Class<*> {
            val typeClass: Class<*> = (type as ClassBackedType).getTypeClass()
            // Reference types are returned as they are; only primitives are boxed, e.g. int gives
            // java.lang.Integer and void gives java.lang.Void.
            if (!typeClass.isPrimitive) {
                return typeClass
            } else {
                return when (typeClass.name) {
                    "boolean" -> Boolean::class.javaObjectType
                    "byte" -> Byte::class.javaObjectType
                    "char" -> Char::class.javaObjectType
                    "short" -> Short::class.javaObjectType
                    "int" -> Int::class.javaObjectType
                    "long" -> Long::class.javaObjectType
                    "float" -> Float::class.javaObjectType
                    "double" -> Double::class.javaObjectType
                    "void" -> Void::class.java
                    else -> typeClass
                }
            }
        }

        @JvmStatic
        fun createPool() = ListBuffer(10)

        @JvmStatic
        fun parseEpisodeNumber(episodeName: String): Int {
            // The listed tokens are removed case-insensitively so their digits, such as 264 or
            // 1080, are not counted; every remaining digit is then joined into one number.
            // Example: "EP12 1080p" leaves "12", and "S01E05" leaves "0105", giving 105. A name
            // with no digits, or too many for an Int, fails toInt and returns -1 through the
            // catch.
            return try {
                // Names starting with either of these two characters get -1 before any digit
                // parsing.
                if (episodeName.startsWith("上")|| episodeName.startsWith("下")) {
                    return -1 // 忽略这类剧集
                }
                //过滤干扰词
                val filteredName = episodeName.replace(
                    Regex("(?i)(mp4|H264|H265|720p|1080p|2160p|4K)"),
                    ""
                )
                //获取集数
                filteredName.replace(Regex("\\D+"), "").toInt()
            } catch (e: Exception) {
                -1
            }
        }

        @JvmStatic
        fun getColumnIndex(stmt: SqlStatement, columnName: String): Int {
            // Case-sensitive exact match; the first matching column wins and -1 means none.
            val collen = stmt.getColumnCount()
            for (i in 0 until collen) {
                if (columnName == stmt.getColumnName(i)) {
                    return i
                }
            }
            return -1
        }

        @JvmStatic
        fun findColumnIndexIgnoringQuotes(stmt: SqlStatement, columnName: String): Int {
            var index = getColumnIndex(stmt, columnName)
            if (index >= 0) return index
            // Names may come back wrapped in backquotes, as in `id`.
            index = getColumnIndex(stmt, "`" + columnName + "`")
            if (index >= 0) return index
            // The table-prefixed fallback runs only up to API 25; on newer platforms, or for an
            // empty name, the lookup ends here.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 || columnName.isEmpty()) return -1
            val collen = stmt.getColumnCount()
            val suffix = "." + columnName
            val backticked = "." + columnName + "`"
            for (i in 0 until collen) {
                val current = stmt.getColumnName(i)
                // A column matches if it ends with ".name", or starts with a backquote and ends
                // with ".name`". Example: for id, t.id and `t.id` match while tid does not; names
                // shorter than the name plus two characters are skipped at once.
                if (current.length < columnName.length + 2
                    || (!current.endsWith(suffix) && (current[0] != '`'
                            || !current.endsWith(backticked)))
                ) {
                    continue
                }
                return i
            }
            return -1
        }

        @JvmStatic
        fun removeSizeSpans(cue: CueBuilder) {
            // Both fields are set to their unset values, matching the -Float.MAX_VALUE check in
            // applyScale.
            cue.textSize = -Float.MAX_VALUE
            cue.textSizeType = Int.MIN_VALUE
            val text = cue.text
            if (text is Spanned) {
                if (text !is Spannable) {
                    // Spans can be removed only from a Spannable, so read-only Spanned text is
                    // copied first; cachedText is cleared because it no longer matches the new
                    // text.
                    cue.text = SpannableString.valueOf(text)
                    cue.cachedText = null
                }
                val spannable = cue.text as Spannable
                for (span in spannable.getSpans(0, spannable.length, Any::class.java)) {
                    // Only absolute and relative size spans go; color, style and other spans stay.
                    // Text that is not Spanned is left untouched.
                    if (span is AbsoluteSizeSpan || span is RelativeSizeSpan) {
                        spannable.removeSpan(span)
                    }
                }
            }
        }

        @JvmStatic
        fun stripHtml(html: String): String {
            // Below API 24 the regex path decodes &amp; last, so &amp;lt; becomes &lt; rather than
            // <.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)

                // Both space characters are deleted outright, not turned into ordinary spaces, so
                // words they separated are joined.
                val text = spanned.toString()
                    .replace("\u00A0", "")  // Non-breaking space (U+00A0)
                    .replace("\u3000", "")  // Full-width space (U+3000, common in CJK)

                // Split, trim, rebuild with \n
                val lines = text.split("\\r?\\n".toRegex())
                val builder = StringBuilder()

                for (line in lines) {
                    // The empty check comes before trimming, so a line of only spaces still adds a
                    // blank line; every kept line, including the last, ends with a newline.
                    if (!line.isEmpty()) {
                        builder.append(line.trim { it <= ' ' }).append("\n")
                    }
                }

                builder.toString()
            } else {
                // Fallback for API < 24
                html
                    .replace("<[^>]*>".toRegex(), "")  // Remove HTML tags
                    .replace("&lt;".toRegex(), "<")
                    .replace("&gt;".toRegex(), ">")
                    .replace("&nbsp;".toRegex(), "")   // Non-breaking space entity
                    .replace("&amp;".toRegex(), "&")   // Ampersand entity
            }
        }

        @JvmStatic
        fun checkNonNegative(name: String?, value: Long) {
            // require throws IllegalArgumentException and builds the message only when the check
            // fails. Example: checkNonNegative("size", -1) fails with "size (-1) must be >= 0".
            require(value >= 0) { "$name ($value) must be >= 0" }
        }

        @JvmStatic
        fun isChildOf(parent: LinearLayout, child: View?): Boolean {
            var nullableChild = child
            // The walk starts at child itself, so a child identical to parent counts, and it stops
            // when a parent is not a View.
            while (nullableChild != null) {
                if (nullableChild === parent) return true
                val parentNode = nullableChild.parent
                nullableChild = if (parentNode is View) parentNode else null
            }
            return false
        }

        @JvmStatic
        fun restartApp(ctx: Activity) {
            // The !! throws if the package has no launch intent; makeRestartActivityTask clears
            // the task and starts the launch activity afresh.
            Intent.makeRestartActivityTask(
                ctx.baseContext.packageManager
                    .getLaunchIntentForPackage(ctx.baseContext.packageName)!!
                    .component
            ).also { ctx.startActivity(it) }
            // Exits the whole process with status 0 right after the start request, so nothing
            // after this call runs.
            Runtime.getRuntime().exit(0)
        }

        @JvmStatic
        fun getWrappedDatabase(refHolder: ReferenceHolder, database: SQLiteDatabase?): DatabaseWrapper {
            // The holder caches one wrapper; it is reused while it wraps an equal database and
            // replaced, with the holder updated, when the database differs.
            var wrapper = refHolder.value as DatabaseWrapper?
            if (wrapper == null || wrapper.database != database) {
                wrapper = DatabaseWrapper(database)
                refHolder.value = wrapper
            }
            return wrapper
        }

        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                // Without a pending exception a close failure propagates; with one, it is added as
                // suppressed so the original exception is not masked.
                if (cause == null) {
                    closeable.close()
                } else {
                    try {
                        closeable.close()
                    } catch (closeException: Throwable) {
                        cause.addSuppressed(closeException)
                    }
                }
            }
        }

        @JvmStatic
        fun singletonListOf(item: Any?): List<Any?> {
            // The list is fixed at one element and rejects changes.
            return Collections.singletonList<Any?>(item)
        }

        @JvmStatic
        fun createFetchRequest(
            entry: SourceEntry,
            url: String?,
            source: SourceRange,
            extraType: Int
        ): FetchSpec {
            // Later assignments win: ttl ends as source.ttl and headers as FixedMap.EMPTY.
            return FetchSpecBuilder()
                .also {
                    it.requestType = 1
                    it.headers = Collections.emptyMap()
                    it.ttl = -1L
                    // The cache key is the url resolved against source.source.
                    it.cacheKey = UriResolver.resolve(
                        url,
                        source.source
                    )
                    it.cacheStrategy = source.strategy
                    it.ttl = source.ttl
                    // When the entry has no path, its first extra, cast to SourceLink, is resolved
                    // against the same source.
                    it.path = entry.getPath()
                        ?: UriResolver.resolve(
                            (entry.extras[0] as SourceLink).value, source.source
                        ).toString()
                    it.extraType = extraType
                    it.headers = FixedMap.EMPTY
                }.build()
        }

        /**
         * With no style, a single key returns the shared map entry itself, and several keys are
         * merged into a new TextStyle in key order. With a style, that style is changed in place. A
         * null or empty key array returns the style as given.
         */
        @JvmStatic
        fun mergeFilterSets(
            style: TextStyle?,
            selectedKeys: Array<String>?,
            styleMap: Map<String, TextStyle?>
        ): TextStyle? {
            // With no style and an empty key array none of these branches return, so null reaches
            // the final return.
            if (style == null) {
                if (selectedKeys == null) {
                    return null
                }
                if (selectedKeys.size == 1) {
                    return styleMap[selectedKeys[0]]
                }
                if (selectedKeys.size > 1) {
                    val merged = TextStyle()
                    for (key in selectedKeys) {
                        // Keys are applied in array order, and a key missing from styleMap passes
                        // null to inherit.
                        merged.inherit(styleMap[key])
                    }
                    return merged
                }
            } else {
                // The single-key and several-key paths both inherit into the given style in place.
                if (selectedKeys != null && selectedKeys.size == 1) {
                    style.inherit(styleMap[selectedKeys[0]])
                    return style
                }
                if (selectedKeys != null && selectedKeys.size > 1) {
                    for (key in selectedKeys) {
                        style.inherit(styleMap[key])
                    }
                }
            }
            return style
        }
    }
}
