/*
 * Builds verb conjugation tables for queued words on a background looper thread and posts them
 * back through a response Handler. The latest Word per target is kept in a concurrent map, and
 * each queue call sends the target as a message. The result is delivered only if that map entry is
 * unchanged by then. VerbTable.init runs in the constructor on the creating thread.
 */
package com.privivik.japanese.utils.search

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.model.data.VerbObj
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.utils.MyHandlerMessage
import com.privivik.japanese.utils.VerbTable
import java.util.concurrent.ConcurrentHashMap

class HandlerThreadGetVerb<T : Any>(
    private val mResponseHandler: Handler,
    private val context: Context
) : HandlerThread("HandlerThreadVerbTable") {

    fun interface HandlerThreadVerbTableListener<T> {
        fun onVerbTableConverted(target: T, verbObjs: List<VerbObj>)
    }

    private var mRequestHandler: Handler? = null
    var mHandlerListener: HandlerThreadVerbTableListener<T>? = null

    private val MESSAGE_VERB = 0x01

    private val mRequestMap = ConcurrentHashMap<T, Word>()

    init {
        VerbTable.init()
    }

    override fun onLooperPrepared() {
        mRequestHandler = MyHandlerMessage(object : MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_VERB) {
                    @Suppress("UNCHECKED_CAST") val target = message.obj as T?
                    handleRequest(target)
                }
            }
        })
    }

    /**
     * A null word cancels the target; a queued message for it then finds no entry and does
     * nothing. Calls made before the looper is prepared store the word but send no message.
     */
    fun queueConvertVerbTable(target: T, word: Word?) {
        if (word == null) {
            mRequestMap.remove(target)
        } else {
            mRequestMap[target] = word
            mRequestHandler?.obtainMessage(MESSAGE_VERB, target)?.sendToTarget()
        }
    }

    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_VERB)
    }

    fun release() {
        mRequestHandler?.removeMessages(MESSAGE_VERB)
        mHandlerListener = null
        quit()
    }

    private fun handleRequest(target: T?) {
        if (target == null) return
        val word = mRequestMap[target] ?: return
        val wordText = word.word ?: return
        // The conversion runs on the looper thread, off the response thread.
        val verbObjs = VerbTable.getListConjugationTableOfVerb(wordText, word.phonetic, word.mean, context)
        mResponseHandler.post(Runnable {
            val word1 = mRequestMap[target]
            // Compares with Word's equality rather than its id, then removes the entry so a result
            // is delivered once per queued word.
            if (word1 != null && word1 == word) {
                mRequestMap.remove(target)
                mHandlerListener?.onVerbTableConverted(target, verbObjs!!)
            }
        })
    }
}
