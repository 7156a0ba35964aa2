/*
 * Extension helpers on Context, Activity, View, String and Long. Each has a @JvmName top-level
 * twin that takes the receiver as its first argument. The Context and Activity helpers read theme
 * colors, show toasts, convert between dp and px, check connectivity, show or hide the soft
 * keyboard and read asset text, and most of them do nothing on a null receiver. The String helpers
 * turn time stamps into relative spans or milliseconds, tag Japanese text with the Sen tagger into
 * brace or HTML ruby markup, strip or keep furigana through Html.fromHtml, and align a kanji
 * string with its kana reading. The View helpers animate height to expand or collapse a view.
 */
package com.privivik.japanese.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.net.ConnectivityManager
import android.widget.Toast
import com.privivik.japanese.model.data.KanjiHiragana
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import net.java.sen.SenFactory
import net.java.sen.dictionary.Token

/**
 * Resolves the attribute through a one-entry TypedArray. The finally block recycles it even on the
 * return path, and the array must not be touched after recycling.
 */
fun Context.getThemeColor(attrResId: Int): Int {
    val p = obtainStyledAttributes(null, intArrayOf(attrResId))
    try {
        // The second argument is the fallback that getColor returns when the attribute is unset or
        // cannot be read as a color.
        return p.getColor(0, -0xff01)
    } finally {
        p.recycle()
    }
}

fun Context?.toastMessage(stringRes: Int) {
    // A null context turns the call into a no-op, so callers need no null check of their own.
    this ?: return
    Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show()
}

// Plain forms of these extensions, as many callers use them: toastMessage(context, ...), isNetWork(context) …
@JvmName("toastMessageOf")
fun toastMessage(context: Context?, stringRes: Int) = context.toastMessage(stringRes)

fun Context?.toastMessage(message: String) {
    this ?: return
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Both toast wrappers share the JVM name toastMessageOf. This is allowed because their JVM
 * signatures still differ in the second parameter (int versus String).
 */
@JvmName("toastMessageOf")
fun toastMessage(context: Context?, message: String) = context.toastMessage(message)

fun Context.convertPixelsToDp(px: Float): Float {
    val displayMetrics = this.resources.displayMetrics
    // Divides by the density scale densityDpi / DENSITY_DEFAULT (160). For example, on a 480 dpi
    // screen the scale is 3, so 90 px gives 30 dp.
    return px / (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

/**
 * With a null context the value comes back unchanged, which acts as a scale of 1. Otherwise 10 dp
 * on a 320 dpi screen gives 10 * 2 = 20 px.
 */
fun Context?.convertDpToPixel(dp: Float): Float =
    this?.let {
        dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    } ?: dp

@JvmName("convertDpToPixelOf")
fun convertDpToPixel(context: Context?, dp: Float): Float = context.convertDpToPixel(dp)

fun Context?.isNetWork(): Boolean {
    this ?: return false
    return (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
        // activeNetworkInfo is null when no network is active, and the == true comparison turns
        // that null into false.
        activeNetworkInfo?.isConnected == true
    }
}

@JvmName("isNetWorkOf")
fun isNetWork(context: Context?): Boolean = context.isNetWork()

fun Context?.showSoftKeyboard(view: View?) {
    if (this != null) {
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
            if (imm is InputMethodManager) {
                // SHOW_FORCED is passed as the show flag. A null context or view, or a service
                // that is not an InputMethodManager, skips the call.
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
            }
        }
    }
}

@JvmName("showSoftKeyboardOf")
fun showSoftKeyboard(context: Context?, view: View?) = context.showSoftKeyboard(view)

fun Context.getStringFromAsset(path: String): String {
    val stringBuilder = StringBuilder()
    var reader: BufferedReader? = null
    try {
        // Lines are read one at a time, because readLine strips terminators. Each line is rejoined
        // with the platform separator, so the result always ends in a separator and mixed line
        // endings come out uniform.
        reader = BufferedReader(InputStreamReader(assets.open(path)))

        // do reading, usually loop until end of file reading
        var mLine = reader.readLine()
        while (mLine != null) {
            //process line
            stringBuilder.append(mLine)
            // System.lineSeparator() exists only from API 19. Older releases read the same value
            // from the line.separator system property.
            if (Build.VERSION.SDK_INT >= 19) {
                stringBuilder.append(System.lineSeparator())
            } else {
                stringBuilder.append(System.getProperty("line.separator"))

            }
            mLine = reader.readLine()
        }
    } catch (e: IOException) {
        //log the exception
        e.printStackTrace()
    } catch (e: OutOfMemoryError) {
        // Both failures are only printed, and the method returns the text gathered so far. That is
        // an empty string when the asset could not be opened at all.
        e.printStackTrace()
    } finally {
        // reader stays null when assets.open throws, so close runs only on a reader that was
        // created.
        if (reader != null) {
            try {
                reader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    return stringBuilder.toString()
}

@JvmName("getStringFromAssetOf")
fun getStringFromAsset(context: Context, path: String): String = context.getStringFromAsset(path)

fun Activity?.hideSoftKeyboard() {
    this ?: return
    // Without a focused view there is no window token to hide the keyboard from, so the call
    // returns early.
    val view = currentFocus ?: return
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
    if (imm is InputMethodManager) {
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

@JvmName("hideSoftKeyboardOf")
fun hideSoftKeyboard(activity: Activity?) = activity.hideSoftKeyboard()

fun String?.relativeTimeSpanStringUTC(pattern: String, start: String): String {
    this ?: return ""
    val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
    // The stamp is parsed as UTC. DateUtils then phrases its distance from the current time, and
    // the start text is prefixed with one space in between.
    simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
    try {
        val date = simpleDateFormat.parse(this)
        date?.let {
            return "$start ${DateUtils.getRelativeTimeSpanString(it.time)}"
        }
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    // A parse failure or null parse result returns the input unchanged. Only a null receiver gives
    // the empty string.
    return this
}

@JvmName("relativeTimeSpanStringUTCOf")
fun relativeTimeSpanStringUTC(text: String?, pattern: String, start: String): String =
    text.relativeTimeSpanStringUTC(pattern, start)

/**
 * Turns H:M:S or M:S text into milliseconds. It returns -1 for null, empty or colon-free text and
 * for any other field count. A field that fails to parse counts as zero instead of failing the
 * whole value.
 */
fun String?.stringToMillis(): Int {
    this ?: return -1
    if (this.isEmpty()) return -1
    if (!this.contains(":")) return -1
    // dropLastWhile removes trailing empty fields. So "1:30:" splits into two fields and is read
    // as M:S, giving 60000 + 30000 = 90000.
    val times = this.split(":".toRegex()).dropLastWhile { it.isEmpty() }
    if (times.size == 3) {

        var hour = 0
        var minus = 0
        var second = 0
        try {
            hour = times[0].toInt() * 60 * 60 * 1000
        } catch (ex: NumberFormatException) {

        }

        try {
            minus = times[1].toInt() * 60 * 1000
        } catch (ex: NumberFormatException) {

        }

        val tray = hour + minus

        try {
            // The seconds field may use a comma as its decimal mark, and anything after its first
            // space is cut off. For example, "00:01:02,500" gives 0 + 60000 + 2.5 * 1000 = 62500.
            val timeEnd = times[2].replace(",", ".")
            second = (timeEnd.let {
                if (it.contains(" ")) {
                    val index = it.indexOf(" ")
                    it.substring(0, index)
                } else {
                    it
                }
            }.toDouble() * 1000.0).toInt()
        } catch (ex: NumberFormatException) {

        }

        // The sum is an Int, so it holds at most 2,147,483,647 ms, which is about 596 hours.
        return tray + second

    } else if (times.size == 2) {

        var minus = 0
        var second = 0
        try {
            minus = times[0].toInt() * 60 * 1000
        } catch (ex: NumberFormatException) {

        }

        try {
            // Same seconds handling as the three-field case. For example, "1:05 extra" gives 60000
            // + 5000 = 65000.
            val timeEnd = times[1].replace(",", ".")
            second = (timeEnd.let {
                if (it.contains(" ")) {
                    val index = it.indexOf(" ")
                    it.substring(0, index)
                } else {
                    it
                }
            }.toDouble() * 1000.0).toInt()
        } catch (ex: NumberFormatException) {

        }

        return minus + second
    } else return -1
}

@JvmName("stringToMillisOf")
fun stringToMillis(text: String?): Int = text.stringToMillis()

fun String.enableFuriganaFromHtml(): String {
    // Each ruby element is folded into the {base;reading} markup before rendering, so the reading
    // survives as plain text. For example, <ruby>漢字<rt>かんじ</rt></ruby> becomes {漢字;かんじ}. An rt tag
    // with attributes does not match and is left to Html.
    val des = this.replace("<ruby.*?>(.+?)<rt>(.*?)</rt></ruby>".toRegex(), "{\$1;\$2}")

    // FROM_HTML_MODE_COMPACT exists only from API 24 (N), and older releases use the one-argument
    // overload. toString drops all spans and returns plain text.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(des, Html.FROM_HTML_MODE_COMPACT).toString()
    } else {
        Html.fromHtml(des).toString()
    }
}

@JvmName("enableFuriganaFromHtmlOf")
fun enableFuriganaFromHtml(html: String): String = html.enableFuriganaFromHtml()

fun String.disableFuriganaFromHtml(): String {
    // The lazy match removes each rt element separately, reading included, and keeps only the ruby
    // base text.
    val des = this.replace("<rt.*?</rt>".toRegex(), "")

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(des, Html.FROM_HTML_MODE_COMPACT).toString()
    } else {
        Html.fromHtml(des).toString()
    }
}

@JvmName("disableFuriganaFromHtmlOf")
fun disableFuriganaFromHtml(html: String): String = html.disableFuriganaFromHtml()


fun String?.capitalizeFirstText(): String {
    if (this.isNullOrBlank()) {
        return ""
    }
    // The trim drops every char up to the space character at both ends. Then only the first char
    // is upper-cased in the default locale, so "  hello" gives "Hello".
    val text = this.trim { it <= ' ' }
    return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1)
}

@JvmName("capitalizeFirstTextOf")
fun capitalizeFirstText(text: String?): String = text.capitalizeFirstText()

fun String?.removeAccent(): String {
    this ?: return ""

    // NFD splits accented letters into a base letter plus combining marks, and the regex deletes
    // the marks, so "café" becomes "cafe". Marks outside the InCombiningDiacriticalMarks block
    // stay in their decomposed form.
    val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
    val pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
    return pattern.matcher(temp).replaceAll("")
}

@JvmName("removeAccentOf")
fun removeAccent(text: String?): String = text.removeAccent()

/**
 * Builds brace markup per token. The forms are {surface;hiragana;romaji}, {surface;hiragana} and
 * {surface;;romaji}, where the empty middle field means no hiragana is shown; text without markup
 * is appended bare. An IOException or OutOfMemoryError returns the receiver unmarked.
 */
fun String?.convertToFurigana(isFurigana: Boolean = true, isRomaji: Boolean = true): String {
    this ?: return ""

    try {
        val sb = StringBuilder()
        val sen = SenFactory.getStringTagger(null)

        val tokens = (ArrayList<Token>())
        sen.analyze(this, tokens)
        val wk = WanaKanaJava(true)
        for (token in tokens) {
            val first = token.surface ?: continue
            if (first.isEmpty()) continue
            if (!LanguageHelper.isJapanese(first)) {
                if (isRomaji) {
                    val romaji = wk.toRomaji(first)
                    if (romaji != null) {
                        // A space is restored whenever the whole source contains a space before
                        // this surface anywhere, not only at this token's position. In the romaji
                        // form the space goes inside the braces.
                        if (this.contains(" $first")) {
                            sb.append("{").append(" ").append(first).append(";;").append(romaji).append("}")
                        } else {
                            sb.append("{").append(first).append(";;").append(romaji).append("}")
                        }
                    } else {
                        if (this.contains(" $first")) {
                            sb.append(" ").append(first)
                        } else {
                            sb.append(first)
                        }
                    }
                } else {
                    if (this.contains(" $first")) {
                        sb.append(" ").append(first)
                    } else {
                        sb.append(first)
                    }
                }
            } else {
                val surface = first
                val wordHiragana: String?
                val readings = token.morpheme?.readings
                // With no reading, the romaji of the surface itself is used when isRomaji is on.
                // Otherwise the surface goes out bare.
                if (readings.isNullOrEmpty() || readings[0] == null) {
                    if (isRomaji) {
                        wordHiragana = wk.toRomaji(surface)
                        if (wordHiragana != null) {
                            sb.append("{").append(surface).append(";;").append(wordHiragana)
                                .append("}")
                        } else {
                            sb.append(surface)
                        }
                    } else {
                        sb.append(surface)
                    }
                } else {
                    val reading = readings[0]
                    wordHiragana = reading?.let { wk.toHiragana(it) }
                    val r = reading?.let { wk.toRomaji(it) }
                    // Hiragana is shown only when furigana is on and the converted reading differs
                    // from the surface. For example, surface 食べ with a reading that converts to たべ
                    // gives {食べ;たべ}, plus ;r when romaji r is present.
                    if (wordHiragana != null && wordHiragana != surface && isFurigana) {
                        if (isRomaji) {
                            if (r != null) {
                                sb.append("{").append(surface).append(";").append(wordHiragana)
                                    .append(";").append(r).append("}")
                            } else {
                                sb.append("{").append(surface).append(";").append(wordHiragana)
                                    .append("}")
                            }
                        } else {
                            sb.append("{").append(surface).append(";").append(wordHiragana)
                                .append("}")
                        }
                    } else {
                        // When no hiragana is shown, the romaji-only form is used if romaji is on
                        // and available. Otherwise the bare surface is used.
                        if (isRomaji) {
                            if (r != null) {
                                sb.append("{").append(surface).append(";;").append(r).append("}")
                            } else {
                                sb.append(surface)
                            }
                        } else {
                            sb.append(surface)
                        }
                    }
                }
            }
        }
        return sb.toString()
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: OutOfMemoryError) {
        e.printStackTrace()
    }
    return this
}

/**
 * Tags the text the same way as convertToFurigana but emits HTML. Readings go into ruby/rt, and
 * surfaces for which LanguageHelper.isKanji or isKatakana is true are wrapped in a dicWin anchor
 * whose inline color depends on isNightMode.
 */
fun String?.convertToHtmlFurigana(isFurigana: Boolean, isNightMode: Boolean): String {
    this ?: return ""

    try {
        val sb = StringBuilder()
        val sen = SenFactory.getStringTagger(null)

        val tokens = (ArrayList<Token>())
        // Newlines become <br/> before analysis, so line breaks reach the output only as whatever
        // tokens the tagger makes of that tag.
        val convetString = this.replace("\n", "<br/>")
        sen.analyze(convetString, tokens)
        val wk = WanaKanaJava(true)
        for (token in tokens) {
            val first = token.surface ?: continue
            if (first.isEmpty()) continue
            if (!LanguageHelper.isJapanese(first)) {
                // The space check runs on the original text, not on the converted one.
                if (this.contains(" $first")) {
                    sb.append(" ").append(first)
                } else {
                    sb.append(first)
                }
            } else {
                val surface = first
                var wordHiragana: String?
                val readings = token.morpheme?.readings
                if (readings.isNullOrEmpty() || readings[0] == null) {
                    if (!LanguageHelper.isKanji(surface) && !LanguageHelper.isKatakana(surface)) {
                        sb.append(surface)
                    } else {
                        if (isNightMode) {
                            // The anchor's href does nothing when followed. The dicWin class and
                            // the inline color are all that set these surfaces apart from plain
                            // text.
                            sb.append("<a href='javascript:void(0)' class='dicWin' style='color: #FFA000'>")
                                .append(surface).append("</a>")
                        } else {
                            sb.append("<a href='javascript:void(0)' class='dicWin' style='color: #3367D6'>")
                                .append(surface).append("</a>")
                        }
                    }
                } else {
                    val reading = readings[0]
                    wordHiragana = reading?.let { wk.toHiragana(it) }
                    // A ruby reading is added only when furigana is on and the hiragana differs
                    // from the surface. Kanji or katakana surfaces also get the anchor around the
                    // ruby element.
                    if (isFurigana && wordHiragana != null && wordHiragana != surface) {
                        if (!LanguageHelper.isKanji(surface) && !LanguageHelper.isKatakana(surface)) {
                            sb.append("<ruby>").append(surface).append("<rt>").append(wordHiragana)
                                .append("</rt></ruby>")
                        } else {
                            if (isNightMode) {
                                sb.append("<a href='javascript:void(0)' class='dicWin' style='color: #FFA000'><ruby>").append(
                                        surface
                                    ).append("<rt>").append(wordHiragana)
                                    .append("</rt></ruby></a>")
                            } else {
                                sb.append("<a href='javascript:void(0)' class='dicWin' style='color: #3367D6'><ruby>").append(
                                        surface
                                    ).append("<rt>").append(wordHiragana)
                                    .append("</rt></ruby></a>")
                            }
                        }
                    } else {
                        if (!LanguageHelper.isKanji(surface) && !LanguageHelper.isKatakana(surface)) {
                            sb.append(surface)
                        } else {
                            if (isNightMode) {
                                sb.append("<a href='javascript:void(0)' class='dicWin' style='color: #FFA000'>")
                                    .append(surface)
                                    .append("</a>")
                            } else {
                                sb.append("<a href='javascript:void(0)' class='dicWin' style='color: #3367D6'>")
                                    .append(surface)
                                    .append("</a>")
                            }
                        }
                    }
                }
            }
        }
        return sb.toString()
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: OutOfMemoryError) {
        e.printStackTrace()
    }
    // On failure the text still comes back with newlines as <br/>, so line breaks stay in HTML
    // form on both paths.
    return this.replace("\n", "<br/>")
}

@JvmName("convertToHtmlFuriganaOf")
fun convertToHtmlFurigana(text: String?, isFurigana: Boolean, isNightMode: Boolean): String =
    text.convertToHtmlFurigana(isFurigana, isNightMode)

/**
 * True only when this epoch-millisecond value lies strictly between the two stamps, parsed as
 * yyyy-MM-dd HH:mm:ss in the default time zone. Blank or unparsable bounds give false, and a value
 * equal to either bound is outside.
 */
fun Long.isPeriod(timeStart: String, timeEnd: String): Boolean {
    if (timeStart.isBlank() || timeEnd.isBlank()) {
        return false
    }
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    try {
        val tE = formatter.parse(timeEnd)
        val tS = formatter.parse(timeStart)
        if (tE != null && tS != null && this > tS.time && this < tE.time) {
            return true
        }
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    return false
}

@JvmName("isPeriodOf")
fun isPeriod(time: Long, timeStart: String, timeEnd: String): Boolean = time.isPeriod(timeStart, timeEnd)

fun View.expand() {
    if (visibility == View.VISIBLE) {
        return
    }

    val elementView = this
    // The parent must be a View, or the cast throws. The view is measured at the parent's exact
    // width with unbounded height to learn its natural height.
    val matchParentMeasureSpec =
        View.MeasureSpec.makeMeasureSpec((elementView.parent as View).width, View.MeasureSpec.EXACTLY)
    val wrapContentMeasureSpec =
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    elementView.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
    val targetHeight = elementView.measuredHeight

    // Height is set to 1 px before the view becomes visible, so it does not appear at full height
    // before the first frame.
    elementView.layoutParams.height = 1
    elementView.visibility = View.VISIBLE

    val a = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Frames scale the height linearly, so a target of 300 at interpolatedTime 0.5 gives
            // 150. The last frame restores WRAP_CONTENT, so later content changes can resize the
            // view.
            elementView.layoutParams.height = if (interpolatedTime == 1f)
                WindowManager.LayoutParams.WRAP_CONTENT
            else
                (targetHeight * interpolatedTime).toInt()
            elementView.requestLayout()
        }

        // Returning true declares that this animation changes the view's bounds.
        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    // Expansion speed of 1dp/ms
    a.duration = (targetHeight / context.resources.displayMetrics.density).toLong()
    // For example, a 300 px target at density 2.0 gives a 150 ms animation, and a zero-height view
    // gives zero duration.
    startAnimation(a)
}

@JvmName("expandOf")
fun expand(view: View) = view.expand()

fun View.collapse() {
    if (visibility == View.GONE) return
    val elementView = this

    // Starts from the last measured height. The final frame sets GONE instead of height 0, and the
    // layout height is left at the last shrunken value until expand resets it.
    val initialHeight = elementView.measuredHeight

    val a = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            if (interpolatedTime == 1f) {
                elementView.visibility = View.GONE
            } else {
                elementView.layoutParams.height =
                    initialHeight - (initialHeight * interpolatedTime).toInt()
                elementView.requestLayout()
            }
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    // Collapse speed of 1dp/ms
    a.duration = (initialHeight / context.resources.displayMetrics.density).toLong()
    startAnimation(a)
}

@JvmName("collapseOf")
fun collapse(view: View) = view.collapse()

// Counts the characters, leaving out ん and the small kana listed below
fun String?.getLengthHiragana(): Int {
    // For example, "しゃしん" counts only the two し, giving 2. っ and other chars not listed are
    // counted.
    if (this.isNullOrEmpty()) {
        return 0
    } else {
        var lengthEx = 0
        for (c in this) {
            if (c != 'ん' && c != 'ぁ' && c != 'ぃ' && c != 'ぇ'
                && c != 'ぅ' && c != 'ぉ' && c != 'ゃ' && c != 'ゅ' && c != 'ょ'
            ) {
                lengthEx++
            }
        }
        return lengthEx
    }
}

/**
 * Splits a word into KanjiHiragana(run, reading) pairs. Runs of kanji or katakana take characters
 * from the reading, and kana groups get an empty reading. It returns null on empty input, on text
 * failing LanguageHelper.isJapanese, or when the reading runs out before the text ends.
 */
fun String.mergeKanjiAndHiragana(_hiragana: String): ArrayList<KanjiHiragana>? {
    var hiraganaIndex = 0
    var kanjiKatakanaMerge = ""
    var hiraganaMerge = ""
    var hiragana = _hiragana
    if (this.isEmpty() || hiragana.isEmpty()) {
        return null
    }
    if (!LanguageHelper.isJapanese(this)) {
        return null
    }
    // ASCII spaces here and full-width spaces below are removed from both strings, so spacing
    // never shifts the alignment.
    val kanjiExample = if (this.indexOf(' ') != -1) this.replace(" ", "") else this
    val arr = ArrayList<KanjiHiragana>()
    if (hiragana.indexOf(' ') != -1) {
        hiragana = hiragana.replace(" ", "")
    }

    val kanjiContainsWordEmpty: String
    if (kanjiExample.indexOf('　') != -1) {
        kanjiContainsWordEmpty = kanjiExample.replace("　", "")
    } else {
        kanjiContainsWordEmpty = kanjiExample
    }

    val hiraganaContainsWordEmpty: String
    if (hiragana.indexOf('　') != -1) {
        hiraganaContainsWordEmpty = hiragana.replace("　", "")
    } else {
        hiraganaContainsWordEmpty = hiragana
    }

    for (i in kanjiContainsWordEmpty.indices) {
        val word = kanjiContainsWordEmpty[i]
        if (LanguageHelper.isKanji(word) || LanguageHelper.isKatakana(word)) {
            // When a kanji or katakana run begins after kana, the pending kana group is emitted
            // first with an empty reading.
            if (kanjiKatakanaMerge == "" && hiraganaMerge != "") {
                arr.add(KanjiHiragana(hiraganaMerge, ""))
                hiraganaIndex += 0
                hiraganaMerge = ""
            }
            kanjiKatakanaMerge += word
        } else {
            if (kanjiKatakanaMerge != "") {
                val str = word.toString()
                while (hiraganaIndex < hiraganaContainsWordEmpty.length) {
                    // Reading characters are taken until their count (by getLengthHiragana)
                    // reaches the run length and the next reading character equals the kana that
                    // ends the run. For example, with 食べる and たべる, た is taken, then べ matches, and
                    // (食, た) is emitted.
                    if (hiraganaMerge.getLengthHiragana() >= kanjiKatakanaMerge.length && hiraganaContainsWordEmpty[hiraganaIndex].toString() == str) {
                        val kanjiHiraganaTemp = KanjiHiragana(kanjiKatakanaMerge, hiraganaMerge)
                        arr.add(kanjiHiraganaTemp)
                        // The matched kana is consumed from the reading and starts the next kana
                        // group. For 食べる that group later grows to べる and is emitted as (べる, "").
                        hiraganaMerge = word.toString()
                        hiraganaIndex++
                        kanjiKatakanaMerge = ""
                        break
                    } else {
                        hiraganaMerge += hiraganaContainsWordEmpty[hiraganaIndex]
                        hiraganaIndex++
                    }
                }
                // If the reading ran out without a match, the run is paired with everything
                // gathered so far.
                if (hiraganaIndex == hiraganaContainsWordEmpty.length && kanjiKatakanaMerge != "") {
                    val kanjiHiraganaTemp = KanjiHiragana(kanjiKatakanaMerge, hiraganaMerge)
                    arr.add(kanjiHiraganaTemp)
                }
                // Running out of reading before the last character of the text means the alignment
                // failed, so null is returned.
                if (hiraganaIndex == hiraganaContainsWordEmpty.length && i < kanjiContainsWordEmpty.length - 1) {
                    return null
                }
            } else {
                // Kana outside a run are copied from the text, and the reading index advances by
                // one. This relies on the reading holding the same kana at that position.
                hiraganaMerge += word
                hiraganaIndex++
            }
        }
    }

    // A run still open at the end takes every remaining reading character. For example, 日本 with
    // にほん gives (日本, にほん).
    if (kanjiKatakanaMerge != "") {
        while (hiraganaIndex < hiraganaContainsWordEmpty.length) {
            hiraganaMerge += hiraganaContainsWordEmpty[hiraganaIndex]
            hiraganaIndex++
        }
        val kanjiHiraganaTemp = KanjiHiragana(kanjiKatakanaMerge, hiraganaMerge)
        arr.add(kanjiHiraganaTemp)

    } else if (hiraganaMerge != "") {
        // A trailing kana group is emitted with an empty reading.
        arr.add(KanjiHiragana(hiraganaMerge, ""))
    }

    return arr
}

@JvmName("mergeKanjiAndHiraganaOf")
fun mergeKanjiAndHiragana(kanji: String, hiragana: String): ArrayList<KanjiHiragana>? = kanji.mergeKanjiAndHiragana(hiragana)
