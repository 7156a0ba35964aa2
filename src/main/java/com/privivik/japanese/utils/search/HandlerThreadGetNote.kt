/*
 * Reads a word's note from the local word database on a background looper thread, and delivers the
 * updated word on mResponseHandler's thread. queueGetNote records the latest word for each target
 * in mRequestMap and sends a message that carries only the target. handleRequest looks the word
 * up, fills in its note and posts the result. The result is delivered only if the target still
 * maps to a word with the same id.
 */
package com.privivik.japanese.utils.search

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.utils.MyHandlerMessage
import java.util.concurrent.ConcurrentHashMap

class HandlerThreadGetNote<T : Any>(
    private val mResponseHandler: Handler, val context: Context
) : HandlerThread("HandlerThreadGetNote") {

    private val MESSAGE_NOTE = 2
    private val mRequestMap = ConcurrentHashMap<T, Word>()
    private var mRequestHandler: Handler? = null
    var mHandlerListener: HandlerNoteListener<T>? = null

    @SuppressLint("HandlerLeak")
    override fun onLooperPrepared() {
        mRequestHandler = MyHandlerMessage(object : MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_NOTE) {
                    @Suppress("UNCHECKED_CAST")
                    val target = message.obj as T
                    handleRequest(target)
                }
            }

        })
    }


    /**
     * A word is required here, so this call cannot cancel a target. Messages are sent only after
     * onLooperPrepared has created mRequestHandler.
     */
    fun queueGetNote(target: T, word: Word) {
        mRequestMap[target] = word
        mRequestHandler?.obtainMessage(MESSAGE_NOTE, target)?.sendToTarget()
    }

    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_NOTE)
    }

    fun release() {
        mRequestHandler?.removeMessages(MESSAGE_NOTE)
        mHandlerListener = null
        quit()
    }

    private fun handleRequest(target: T?) {
        if (target == null) return
        val word = mRequestMap[target]
        if (word != null) {
            // The note is written, on the worker thread and before the id check, into the same
            // Word instance the caller queued. The second argument depends only on isJaVi.
            word.note =
                MyWordDatabase.getInstance(context).getNote(word.id, if (word.isJaVi) 0 else -1)
            mResponseHandler.post(object : Runnable {
                override fun run() {
                    val currentWord = mRequestMap[target]
                    // A target that was queued again with another word id is skipped, and the
                    // newer entry is left for its own message.
                    if (currentWord == null || currentWord.id != word.id) return
                    mRequestMap.remove(target)
                    mHandlerListener?.onGetNoteSuccess(target, word)
                }
            })
        }
    }

    interface HandlerNoteListener<in T : Any> {
        fun onGetNoteSuccess(target: T, word: Word)
    }
}
