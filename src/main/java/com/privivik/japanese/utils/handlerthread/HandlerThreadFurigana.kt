/*
 * Converts example sentences to furigana on a background looper and hands each result back through
 * mResponseHandler. A caller first starts the thread, then calls queueConvertFurigana, which
 * records the example for its target and posts a message. The looper then runs handleRequest,
 * which picks the text, converts it and posts a runnable to the response handler. That runnable
 * delivers the text to the listener only if the target still maps to an example with the same id.
 * Queuing before onLooperPrepared stores the map entry but sends no message, because
 * mRequestHandler is still null.
 */
package com.privivik.japanese.utils.handlerthread

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.MyHandlerMessage
import com.privivik.japanese.utils.convertToFurigana
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

class HandlerThreadFurigana<T>(private val mResponseHandler: Handler, var isFurigana: Boolean) : HandlerThread(TAG) {
    /**
     * Holds only the newest example for each target, so a later queue call for the same target
     * replaces the one a pending message will read.
     */
    private val mRequestMap: ConcurrentMap<T, Example> = ConcurrentHashMap()
    private var mHanderListener: HandlerFuriganaListener<T>? = null
    private var mRequestHandler: Handler? = null

    interface HandlerFuriganaListener<in T> {
        fun onFuriganaConverted(target: T, converted: String)
    }

    fun setHandlerFuriganaListener(listener: HandlerFuriganaListener<T>?) {
        mHanderListener = listener
    }

    override fun onLooperPrepared() {
        mRequestHandler = MyHandlerMessage(object: MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_FURIGANA) {
                    // The cast is unchecked, but queueConvertFurigana is the only sender of this
                    // message and always passes a T.
                    val target: T = message.obj as T
                    handleRequest(target)
                }
            }

        })
    }

    fun queueConvertFurigana(target: T, example: Example?) {
        // A null or blank example cancels the target: with its entry removed, a message still
        // pending finds nothing and does no work.
        if (example == null || example.content.isNullOrBlank()) {
            mRequestMap.remove(target)
        } else {
            mRequestMap[target] = example
            mRequestHandler?.obtainMessage(MESSAGE_FURIGANA, target)?.sendToTarget()
        }
    }

    fun clearQueue() {
        // This throws NullPointerException if called before onLooperPrepared has created the
        // request handler.
        mRequestHandler!!.removeMessages(MESSAGE_FURIGANA)
    }

    private fun handleRequest(target: T) {
        if (target == null) return
        val example = mRequestMap[target]
        if (example != null) {
            // If content is present and LanguageHelper.isVietnamese accepts it, mean is converted;
            // otherwise content, then trans, then "" is used. For example, content null and trans
            // "x" converts "x".
            val mean = if (example.content != null && LanguageHelper.isVietnamese(example.content!!)) example.mean
                    ?: ""
                else example.content ?: example.trans ?: ""
            // The conversion runs on this background thread, not on the thread of
            // mResponseHandler.
            val words = mean.convertToFurigana(isFurigana)
            mResponseHandler.post(object : Runnable {
                override fun run() {
                    // The target was queued again with another example meanwhile
                    if (mRequestMap[target] != null) {
                        if (mRequestMap[target]?.id != example.id) return
                    }
                    mRequestMap.remove(target)
                    // The callback is skipped when no listener is set.
                    mHanderListener?.onFuriganaConverted(target, words)
                    // The result is stored on the example even when no listener is set.
                    example.converted = words
                }
            })
        }
    }
    companion object {
        private const val TAG = "HandlerThreadFurigana"
        private const val MESSAGE_FURIGANA = 19
    }
}
