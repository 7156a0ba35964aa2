/*
 * Looks up a meaning for a word on a background thread and hands it to a listener on the thread of
 * the response handler. queueGetMean records the latest word for each target in a concurrent map
 * and sends a message to the worker handler. handleRequest reads the map, asks the database, falls
 * back to the translation helper, and posts the result back. The posted block delivers the result
 * only if the map still holds the same word for that target. The thread must be started and its
 * looper prepared before queueGetMean can send anything; earlier calls only store the word.
 */
package com.privivik.japanese.utils.jlpt

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.utils.MyHandlerMessage
import com.privivik.japanese.utils.search.GetTranslateHelper
import java.util.concurrent.ConcurrentHashMap

class HandlerThreadMean<T>(private val context: Context, private val mResponseHandler: Handler) : HandlerThread(TAG) {
    /**
     * Holds the newest word per target and is shared by the caller and worker threads, so queueing
     * a target again overwrites the older word.
     */
    private val mRequestMap: ConcurrentHashMap<T, String> = ConcurrentHashMap()
    private var mRequestHandler: Handler? = null
    private var getMeanListener: GetMeanListener<in T>? = null

    interface GetMeanListener<T> {
        fun onGetMeanSuccess(target: T, mean: String)
    }

    fun setGetMeanListener(listener: GetMeanListener<in T>) {
        getMeanListener = listener
    }

    override fun onLooperPrepared() {
        // The handler is built here because this runs on the worker thread once its looper exists,
        // and mRequestHandler stays null until then.
        mRequestHandler = MyHandlerMessage(object : MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_MEAN) {
                    val target = message.obj as T
                    handleRequest(target)
                }
            }
        })
    }

    /**
     * A null word cancels the target; a message already queued still runs, but handleRequest finds
     * no word and returns.
     */
    fun queueGetMean(target: T, word: String?) {
        if (word == null) {
            mRequestMap.remove(target)
        } else {
            mRequestMap[target] = word
            mRequestHandler?.let {
                it.obtainMessage(MESSAGE_MEAN, target)
                        .sendToTarget()
            }
        }
    }

    /**
     * Removes only the pending messages; words already in the map stay there until they are
     * delivered or cancelled.
     */
    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_MEAN)
    }

    private fun handleRequest(target: T) {
        val word = mRequestMap[target] ?: return
        var mean = MyDatabase.getInstance(context).getMeanByWord(word)
        // The translation service is used only when the database gives null or an empty string.
        if (mean.isNullOrEmpty()) {
            mean = GetTranslateHelper.getTrans("ja", MyDatabase.tranToCode, word)
        }
        mResponseHandler.post(Runnable {
            // This runs on the response thread after the lookup, so the target may have been
            // cancelled or queued with another word meanwhile; in that case the result is dropped.
            if (mRequestMap[target] == null) {
                return@Runnable
            }
            if (mRequestMap[target] != word) {
                return@Runnable
            }
            mRequestMap.remove(target)
            // "***" is delivered when both the database and the translation give null.
            getMeanListener?.onGetMeanSuccess(target, mean ?: "***")
        })
    }

    companion object {
        private  var TAG = "HandlerThreadMean"
        private  var MESSAGE_MEAN = 12
    }
}
