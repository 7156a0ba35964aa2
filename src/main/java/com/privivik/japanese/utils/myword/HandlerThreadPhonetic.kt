/*
 * Fills in the meaning and reading of word entries on a background thread, then passes each
 * completed entry to a listener on the thread of the response handler. queueThumbnail stores the
 * entry in a concurrent map keyed by target and sends a message to the worker handler.
 * handleRequest fetches any missing meaning or reading from the database, depending on the entry
 * type. It may append a kanji reading or romaji in 「」 and marks the entry fixed so the work is not
 * done again. The posted block delivers the entry only if the map still holds that same instance.
 * As with any HandlerThread, start must run before queued entries send messages.
 */
package com.privivik.japanese.utils.myword

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.model.Entry
import com.privivik.japanese.utils.MiniKanjiHelper
import com.privivik.japanese.utils.MyHandlerMessage
import com.privivik.japanese.utils.WanaKanaJava
import java.util.concurrent.ConcurrentHashMap

/**
 * When hienthihanviet is false, no bracketed reading is added and only the meaning and reading are
 * fetched.
 */
class HandlerThreadPhonetic<T>(private val context: Context, private val hienthihanviet : Boolean, private val mResponseHandler: Handler) : HandlerThread(TAG) {
    private val mRequestMap: ConcurrentHashMap<T, Entry> = ConcurrentHashMap()
    private var mRequestHandler: Handler? = null
    private var mThumbnailListener: ThumbnailListener<in T>? = null

    /**
     * Created on its first use, which happens on the worker thread.
     */
    private val wanaKanaJava : WanaKanaJava by lazy {
        WanaKanaJava(false)
    }

    interface ThumbnailListener<T> {
        fun onThumbnailed(target: T, entry: Entry)
    }

    fun setThumbnailListener(listener: ThumbnailListener<in T>) {
        mThumbnailListener = listener
    }

    override fun onLooperPrepared() {
        mRequestHandler = MyHandlerMessage(object : MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_DOWNLOAD) {
                    val target = message.obj as T
                    handleRequest(target)
                }
            }
        })
    }

    fun queueThumbnail(target: T, entry: Entry?) {
        if (entry == null) {
            mRequestMap.remove(target)
        } else {
            mRequestMap[target] = entry
            mRequestHandler?.let {
                it.obtainMessage(MESSAGE_DOWNLOAD, target)
                        .sendToTarget()
            }
        }
    }

    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_DOWNLOAD)
    }

    private fun handleRequest(target: T) {
        val entry = mRequestMap[target] ?: return
        // The entry is changed in place, so the caller's object gets the new values; fixed entries
        // skip this block but are still delivered.
        if (!entry.isFixed) {
            val word = entry.word
            var phonetic = entry.phonetic
            // A literal "null" string is treated as a missing reading.
            if(phonetic == null || phonetic == "null") phonetic = ""
            // For these types a missing meaning is fetched together with a reading, and that
            // reading is used only when the entry has none; for other types below, only the
            // reading is fetched.
            if (entry.type == "word" || entry.type == "kanji" || entry.type == "grammar" || entry.type == "grammarDetail" || entry.type == "grammar_detail") {
                if (entry.mean.isNullOrBlank() || entry.mean == "null") {
                    val entry1 = MyDatabase.getInstance(context).getMeanAndPhoneticEntry(context,word!!, entry.type ?:"word",entry.server_key,entry.id,true)
                    entry.mean = entry1.mean ?: ""
                    if(phonetic  == ""){
                        phonetic = entry1.phonetic ?: ""
                    }
                } else if (phonetic == "") {
                    phonetic = MyDatabase.getInstance(context).getPhoneticByWord(word!!) ?: ""
                }
            } else if ((entry.type == "jaja" || entry.type == "jaen") && phonetic == "") {
                phonetic = MyDatabase.getInstance(context).getPhoneticByWord(word!!) ?: ""
            }
            var kunyomi = ""
            // A 「 in the reading shows a bracketed part is already there, which keeps it from
            // being appended twice.
            if (!phonetic.contains("「") && hienthihanviet) {
                if (MyDatabase.databaseName == "javn3") {
                    if (word!!.length <= 5) {
                        // Split the word into single characters; the first element is always empty
                        val chars = word.split("".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // Each non-empty result is added with a leading space, so for two matched
                        // characters kunyomi becomes " X Y" and the result is phonetic + "「 X Y」".
                        for (i in 1 until chars.size) {
                            val temp = MiniKanjiHelper.getResult(chars[i])
                            if (temp != "") {
                                kunyomi += " $temp"
                            }
                        }
                    }

                } else {
                    // Outside javn3 the reading itself is converted, e.g. "ねこ" gives kunyomi
                    // "neko" and the reading "ねこ「neko」".
                    if (phonetic.isNotBlank()) {
                        kunyomi = wanaKanaJava.toRomaji(phonetic)
                    }
                }
            }
            entry.phonetic = if (kunyomi.isNotBlank()) phonetic + "「" + kunyomi + "」" else phonetic
            entry.isFixed = true
        }

        mResponseHandler.post(Runnable {
            // The identity check drops the result if the target was cancelled or queued again with
            // any other Entry instance, even one with equal contents.
            if (mRequestMap[target] !== entry) {
                return@Runnable
            }
            mRequestMap.remove(target)
            // A listener must be set before results arrive, because a null listener throws here.
            mThumbnailListener!!.onThumbnailed(target, entry)
        })
    }

    companion object {
        private var TAG = "ThumbnailPhonetic"
        private const val MESSAGE_DOWNLOAD = 0
    }
}
