/*
 * Looks up synonym sets for queued words on a background looper thread and hands formatted results
 * back through a response Handler. queueGetSynsets keeps only the newest Word per target in a
 * concurrent map and posts the target as a message. handleRequest then reads that map on the
 * looper thread. Before the looper is prepared, mRequestHandler is null, so queued words are
 * stored but no message is sent.
 */
package com.privivik.japanese.utils.search

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.Translation
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.MyHandlerMessage
import java.util.concurrent.ConcurrentHashMap

class HandlerThreadGetSynsets<T : Any>(
    private val textSynonymOf: String,
    private val mResponseHandler: Handler
) : HandlerThread("HandlerThreadGetSynsets") {

    interface HandlerSynsetsListener<T> {
        fun onGetSuccess(target: T, title: String, pos: String, words: String, synsets: List<Translation.Synset>)
    }

    private var mRequestHandler: Handler? = null
    var mHandlerListener: HandlerSynsetsListener<T>? = null

    private val MESSAGE_SYNSETS = 0x03

    /**
     * Shared between the caller's thread, the looper thread and the response thread, so it is a
     * ConcurrentHashMap; re-queuing a target overwrites its Word.
     */
    private val mRequestMap = ConcurrentHashMap<T, Word>()

    override fun onLooperPrepared() {
        mRequestHandler = MyHandlerMessage(object : MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_SYNSETS) {
                    @Suppress("UNCHECKED_CAST")
                    val target = message.obj as T?
                    handleRequest(target)
                }
            }
        })
    }

    /**
     * A null word cancels the target: any message already queued finds no map entry and
     * handleRequest returns early.
     */
    fun queueGetSynsets(target: T, word: Word?) {
        if (word == null) {
            mRequestMap.remove(target)
        } else {
            mRequestMap[target] = word
            mRequestHandler?.obtainMessage(MESSAGE_SYNSETS, target)?.sendToTarget()
        }
    }

    /**
     * Drops only the pending messages; map entries stay until overwritten, removed or delivered.
     */
    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_SYNSETS)
    }

    fun release() {
        mRequestHandler?.removeMessages(MESSAGE_SYNSETS)
        mHandlerListener = null
        quit()
    }

    private fun handleRequest(target: T?) {
        if (target == null) return
        val word = mRequestMap[target] ?: return
        var synsets: List<Translation.Synset>? = null
        // Stored JSON is used first; malformed JSON is logged and leaves synsets null, so the code
        // falls back to a lookup.
        if (word.synsets != null && word.synsets!!.isNotEmpty()) {
            try {
                val type = object : TypeToken<List<Translation.Synset>?>() {}.type
                synsets = Gson().fromJson(word.synsets, type)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
        }

        if (synsets == null && word.word != null) {
            // Japanese words are looked up towards the user's language, other words towards Japanese
            val fromLang = if (LanguageHelper.isAllJapanese(word.word)) "ja" else MyDatabase.getTranToCode()
            var toLang = MyDatabase.getTranToCode()
            // Example: if getTranToCode returns "en", a kana word goes ja→en, while an English
            // word would give en→en and is switched to en→ja.
            if (fromLang == toLang) {
                toLang = "ja"
            }
            // A failed lookup ends the request without a callback, and the map entry stays.
            synsets = GetTranslateHelper.getSynsets(fromLang, toLang, word.word!!) ?: return
        }
        synsets ?: return
        var title = ""
        val pos = StringBuilder()
        val words = StringBuilder()
        for (synset in synsets) {
            // The title comes from the first synset with a non-empty baseForm, formatted into
            // textSynonymOf.
            if (title.isEmpty()) {
                if (synset.baseForm != null && synset.baseForm!!.isNotEmpty()) {
                    title = String.format(textSynonymOf, synset.baseForm)
                }
            }
            pos.append(if (pos.isEmpty()) synset.pos else ", " + synset.pos)

            if (synset.entry == null || synset.entry!!.isEmpty()) continue
            for (entry in synset.entry!!) {
                if (entry.synonym == null || entry.synonym!!.isEmpty()) continue
                val list = entry.synonym!!
                val size = list.size
                for (i in 0 until size) {
                    when (i) {
                        0 -> {
                            words.append(" \u2022  ").append(list[i])
                        }
                        size - 1 -> {
                            words.append(",   ").append(list[i]).append(" . \n")
                        }
                        else -> {
                            words.append(",   ").append(list[i])
                        }
                    }
                }
                words.append("\n")
            }
        }

        // Delivery runs on the response thread and only if the target still maps to a word with
        // the same id. Results for cancelled or replaced requests are therefore discarded.
        mResponseHandler.post {
            val currentWord = mRequestMap[target]
            if (currentWord != null && currentWord.id == word.id) {
                mRequestMap.remove(target)
                mHandlerListener?.onGetSuccess(target, title, pos.toString(), words.toString(), synsets)
            }
        }
    }
}
