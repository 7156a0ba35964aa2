/*
 * Builds HTML pages for a news reader by filling placeholder tags in three asset templates with
 * article text, media markup, font sizes and day or night colors. Each template is loaded into an
 * instance field by its own init method, which must run before the matching builder. If loading
 * fails, the field stays empty and the builder returns an empty string. The companion holds the
 * colors, tag formats and media URL builders shared by all instances, plus the parser that turns a
 * stored translation string into index-to-text pairs for the translation page.
 */
package com.privivik.japanese.utils.news

import android.content.Context
import android.text.TextUtils
import com.privivik.japanese.model.news.NewsTranslatesJSONObject
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.getStringFromAsset
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

class HtmlHelper(context: Context) {
    /**
     * The font size is read from this helper on each build, so a changed setting applies to the
     * next page built without recreating HtmlHelper.
     */
    private val preferencesHelper = PreferencesHelper(context)

    /**
     * Template texts start empty, and every replace on an empty string returns an empty string.
     */
    private var newsContentHtml: String = ""
    private var newsTranslateHtml: String = ""
    private var newSentenceHtml: String = ""

    fun initHtmlNews(context: Context){
        try {
            // On IOException the stack trace is printed and the field keeps its previous value,
            // which is empty on first load.
            newsContentHtml = getStringFromAsset(context, "html/news_content.html")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun initHtmlNewsTranslate(context: Context){
        try {
            newsTranslateHtml = getStringFromAsset(context, "html/news_translate.html")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun initHtmlNewsSentence(context: Context){
        try {
            newSentenceHtml = getStringFromAsset(context, "html/news_sentence.html")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Date and source text use the font size minus 6, so a size of 18 gives 12.
     */
    fun stringContentNews(body: String, title: String, textMore: String?, pubdate: String, urlimg: String, urlvideo: String, nameLink: String?, link: String, isNightMode: Boolean): String {
        val myFontSize = preferencesHelper.fontSize
        val videoOrImage: String
        // A non-empty video URL gives a video element with the image as its poster; otherwise only
        // the image is shown.
        videoOrImage = if (urlvideo.isEmpty()) {
            "<img id=\"videoOrImg\" src=\"$urlimg\" width=\"100%\">"
        } else {
            "<video id=\"videoOrImg\" width=\"100%\" controls onplay=\"onPlayVideo()\" onpause=\"onPauseVideo()\" poster=\"$urlimg\">\n" +
                    "<source src=\"$urlvideo\">\n" +
                    "</video>"
        }

        // The extra text is appended after a line break only when it is non-null and non-empty.
        val bodyText: String = if (textMore != null && textMore.isNotEmpty()) {
            "$body<br/>$textMore"
        } else {
            body
        }

        // A given nameLink always wins. Without one, a link containing the host string in the
        // first branch gets that fixed label, and any other link gets "EASY JAPANESE".
        val nameSource: String = when {
            nameLink == null && link.contains("nhk.or.jp") -> "NHK　ニュース"
            nameLink != null -> nameLink
            else -> "EASY JAPANESE"
        }
        val sourceHtml = "<div class=\"news-source\">ソース：<a href=\"$link\" target=\"blank\">$nameSource</a></div>"

        // Article text is inserted before the style placeholders, so a placeholder tag inside the
        // title or body would also be replaced by the later steps. Text fields use the literal
        // String overload, so a $ or backslash in them is kept as is. The Regex overloads treat
        // those characters as special in the replacement, but they only receive colors and
        // numbers.
        var result = newsContentHtml
        result = result.replace("<titlenew>", title)
        result = result.replace("<pubdate>", pubdate)
        result = result.replace("<dateColor>".toRegex(), getDateColor(isNightMode))
        result = result.replace("<dateFontSize>".toRegex(), (myFontSize - 6).toString())
        result = result.replace("<imageorvideo>", videoOrImage)
        result = result.replace("<newsbody>", bodyText)
        result = result.replace("<sourcenews>", sourceHtml)
        result = result.replace("<myFontSize>".toRegex(), myFontSize.toString())
        result = result.replace("<sourceFontSize>".toRegex(), (myFontSize - 6).toString())
        result = result.replace("<bodyColor>".toRegex(), getBodyColor(isNightMode))
        result = result.replace("<linkColor>".toRegex(), getLinkColor(isNightMode))
        result = result.replace("<rubyColor>".toRegex(), getRubyColor(isNightMode))
        return result
    }

    /**
     * The single-sentence view uses the font size plus 2, so a size of 18 gives 20.
     */
    fun stringSentenceHtml(sentence: String, isNightMode: Boolean): String {
        val myFontSize = preferencesHelper.fontSize
        var sentenceResult = newSentenceHtml
        sentenceResult = sentenceResult.replace("<sandk>", sentence)
        sentenceResult = sentenceResult.replace("<myFontSize>".toRegex(), (myFontSize + 2).toString())
        sentenceResult = sentenceResult.replace("<bodyColor>".toRegex(), getBodyColor(isNightMode))
        sentenceResult = sentenceResult.replace("<dateColor>".toRegex(), getDateColor(isNightMode))
        sentenceResult = sentenceResult.replace("<linkColor>".toRegex(), getLinkColor(isNightMode))
        sentenceResult = sentenceResult.replace("<rubyColor>".toRegex(), getRubyColor(isNightMode))
        return sentenceResult
    }

    fun getContentNewsTranslate(datas: NewsTranslatesJSONObject.Data?, contentNews: List<String>, fontSize: Int, isUpdate: Boolean, langCode: String, deviceID: String, isNightMode: Boolean): String {
        val result = StringBuilder()
        // Without translation data, each sentence gets 。 appended and is followed by an empty
        // textarea. The textarea format receives index i three times: as its name and as the
        // argument of the change and focus handlers, so page scripts can tell which sentence was
        // edited.
        if (datas == null) {
            for (i in contentNews.indices) {
                result.append(String.format(tagLiJa, contentNews[i] + "。"))
                result.append(String.format(tagTexarea, i, i, i, ""))
            }
        } else {
            val contentTrandlate = getContentTranslate(datas.content)
            // Textareas are prefilled only when updating and the record's uuid equals this
            // device's ID. Otherwise the translations appear as read-only list items prefixed with
            // the flag for langCode.
            if (isUpdate && datas.uuid == deviceID) {
                for (i in contentNews.indices) {
                    result.append(String.format(tagLiJa, contentNews[i] + "。"))
                    var myTrans: String = if (contentTrandlate.containsKey(i)) {
                        // A sentence with no entry in the map gets an empty translation. The trim
                        // predicate removes spaces and control characters at both ends.
                        contentTrandlate[i]!!.trim { it <= ' ' }
                    } else {
                        ""
                    }
                    // Parsed values keep their JSON quotes, so one leading and one trailing quote
                    // are stripped: "Hi" becomes Hi. The text is then HTML-encoded so markup
                    // characters in a translation show as text.
                    myTrans = myTrans.replace("^\"".toRegex(), "")
                    myTrans = myTrans.replace("\"$".toRegex(), "")
                    result.append(String.format(tagTexarea, i, i, i, TextUtils.htmlEncode(myTrans)))
                }
            } else {
                val country = LanguageHelper.getFlag(langCode)
                for (i in contentNews.indices) {
                    result.append(String.format(tagLiJa, contentNews[i] + "。"))
                    var myTrans: String = if (contentTrandlate.containsKey(i)) {
                        contentTrandlate[i]!!.trim { it <= ' ' }
                    } else {
                        ""
                    }
                    myTrans = myTrans.replace("^\"".toRegex(), "")
                    myTrans = myTrans.replace("\"$".toRegex(), "")
                    result.append(String.format(tagLiOther, country + " " + TextUtils.htmlEncode(myTrans)))
                }
            }
        }

        // Unlike the other builders, this one uses the font size passed in by the caller.
        var newHtml = newsTranslateHtml
        newHtml = newHtml.replace("<newsbody>", result.toString())
        newHtml = newHtml.replace("<myFontSize>".toRegex(), fontSize.toString())
        newHtml = newHtml.replace("<bodyColor>".toRegex(), getBodyColor(isNightMode))
        newHtml = newHtml.replace("<linkColor>".toRegex(), getLinkColor(isNightMode))
        newHtml = newHtml.replace("<rubyColor>".toRegex(), getRubyColor(isNightMode))
        newHtml = newHtml.replace("<backgroundColorTextarea>".toRegex(), getBackgroundColorTextarea(isNightMode))
        return newHtml
    }

    private fun getRubyColor(isNightMode: Boolean): String {
        return if (isNightMode) rubyColorNight else rubyColor
    }

    private fun getLinkColor(isNightMode: Boolean): String {
        return if (isNightMode) linkColorNight else linkColor
    }

    fun getTitleColor(isNightMode: Boolean): String {
        return if (isNightMode) titleColorNight else titleColor
    }

    private fun getBodyColor(isNightMode: Boolean): String {
        return if (isNightMode) bodyColorNight else bodyColor
    }

    private fun getBackgroundColorTextarea(isNightMode: Boolean): String {
        return if (isNightMode) backgroundColorTextareaNight else backgroundColorTextarea
    }

    private fun getDateColor(isNightMode: Boolean): String {
        return if (isNightMode) dateColorNight else dateColor
    }

    /**
     * The day colors and their night counterparts are chosen by the private getters above.
     */
    companion object {
        private var rubyColor = "#6D6D6D"
        private var backgroundColorTextarea = "rgba(255,255,255,1)"
        private var linkColor = "#3367D6"
        private var bodyColor = "rgba(0,0,0,.81)"
        private var dateColor = "rgba(0,0,0,.71)"
        private var titleColor = "rgba(0,0,0,.91)"

        private var rubyColorNight = "#F9F9F9"
        private var backgroundColorTextareaNight = "rgba(255,255,255,.81)"
        private var linkColorNight = "#F7A033"
        private var bodyColorNight = "rgba(255,255,255,.81)"
        private var dateColorNight = "rgba(255,255,255,.71)"
        private var titleColorNight = "rgba(255,255,255,.91)"

        private var tagLiJa = "<li class = \"ja\">%s</li><br>"
        private var tagLiOther = "<li class = \"other\">%s</li><br>"
        /**
         * The oninput handler resets the height and then sets it to scrollHeight, so the box grows
         * with its text.
         */
        private var tagTexarea = "<textarea rows=\"3\" cols=\"50\" name=\"%d\" autocorrect=\"off\" autocapitalize=\"on\" onchange=\"onInputChange(%d)\" onfocus=\"onFocusChange(%d)\" oninput='this.style.height = \"\";this.style.height = this.scrollHeight + \"px\"'>%s</textarea><br>"

        /**
         * A URL containing either marker is returned unchanged. Anything else is treated as a file
         * name and built into a stream address whose form depends on compareDate(28). Before that
         * day, the name is placed under a folder named after it with every ".mp3" removed, so
         * "abc.mp3" ends in "abc/abc.mp3". After it, the name becomes a path segment before
         * master.m3u8.
         */
        fun convertAudioUrl(url: String): String {
            val result: String
            if (url.contains("http://dictionary.example/audionews") || url.contains("voicetext.jp")) {
                result = url
            } else {
                result = if (compareDate(28)) {
                    "https://nhks-vh.akamaihd.net/i/news/easy/" + url + "/master.m3u8"
                } else {
                    "http://www3.nhk.or.jp/news/easy/" + url.replace(".mp3", "") + "/" + url
                }
            }
            return result
        }

        fun convertVideoUrl(url: String): String {
            // The host is chosen by compareDate(31), and the name always becomes a path segment
            // before master.m3u8.
            return if (compareDate(31)) {
                "https://nhks-vh.akamaihd.net/i/news/" + url + "/master.m3u8"
            } else {
                "https://nhkmovs-i.akamaihd.net/i/news/" + url + "/master.m3u8"
            }
        }

        // True when now is after the given day of March 2018
        private fun compareDate(day: Int): Boolean {
            val currentDate = Date()
            val calendar = Calendar.getInstance()
            calendar.set(2018, 2, day, 0, 0, 0)
            return currentDate.compareTo(calendar.time) > 0
        }

        // Parses a {"index":"text",...} string into a map of index to text
        fun getContentTranslate(content: String): HashMap<Int, String> {
            val mData = HashMap<Int, String>()
            // "{}" or anything shorter gives an empty map, so every sentence then gets an empty
            // translation.
            if (content.length <= 2) {
                return mData
            }
            // For {"0":"A","1":"B"}, cutting at the last brace and removing the first key gives
            // "A","1":"B". Splitting on the remaining keys yields "A" and "B", each still in
            // quotes.
            val contentSplit = content.substring(0, content.lastIndexOf("}"))
            val myData = contentSplit.replaceFirst("\\{\"\\d+\":".toRegex(), "")
            val keyText = myData.split(",\"\\d+\":".toRegex()).dropLastWhile { it.isEmpty() }
            val listKeyText = mutableListOf<String>(*keyText.toTypedArray())
            val p: Pattern = Pattern.compile("\"\\d+\":")
            val m = p.matcher(content)
            var index = 0
            // Keys are found in order in the full string and paired with the pieces by position:
            // "0" gets the first piece and "1" the second. The loop stops at whichever runs out
            // first, and a repeated key overwrites the earlier value.
            while (m.find() && index < listKeyText.size) {
                val key = listKeyText[index]
                val keyInt = m.group(0)!!.replace(":", "").replace("\"".toRegex(), "").toInt()
                mData[keyInt] = key
                index++
            }
            return mData
        }
    }
}
