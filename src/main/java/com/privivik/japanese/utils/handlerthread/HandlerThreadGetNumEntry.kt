/*
 * Counts the entries of a Category in MyWordDatabase on a background looper and delivers the
 * updated category through mResponseHandler. queueThumbnail stores the category for its target and
 * posts a message. The looper's handleRequest writes the count into category.numEntry and posts a
 * runnable. That runnable calls the listener only if the target still maps to that same Category
 * instance, so a result is dropped once the target is queued again. Messages queued before
 * onLooperPrepared are not sent, and work is skipped entirely when getInstance returned null.
 */
package com.privivik.japanese.utils.handlerthread

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.model.Category
import com.privivik.japanese.utils.MyHandlerMessage
import java.text.ParseException
import java.util.concurrent.ConcurrentHashMap

class HandlerThreadGetNumEntry<T>(private val mResponseHandler: Handler, context: Context) : HandlerThread(
        TAG) {
    private var mThumbnailListener: ThumbnailListener<in T>? = null
    private var mRequestHandler: Handler? = null
    private val mRequestMap = ConcurrentHashMap<T, Category>()
    /**
     * The database instance is nullable; when it is null, handleRequest returns at once and no
     * callback ever fires.
     */
    private val myWordDatabase: MyWordDatabase? =MyWordDatabase.getInstance(context)

    interface ThumbnailListener<T> {
        fun onThumbnailed(target: T, category: Category)
    }

    fun setThumbnailListener(listener: ThumbnailListener<in T>) {
        mThumbnailListener = listener
    }

    override fun onLooperPrepared() {
        mRequestHandler = MyHandlerMessage(object : MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_GET_NUM_ENTRY) {
                    val target = message.obj as T
                    // A ParseException from handleRequest is printed and dropped, so that target
                    // gets no callback.
                    try {
                        handleRequest(target)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    fun queueThumbnail(target: T, category: Category) {
        // Queuing again for the same target overwrites its category; the older pending message
        // then works on the new one.
        mRequestMap[target] = category
        mRequestHandler?.obtainMessage(MESSAGE_GET_NUM_ENTRY, target)?.sendToTarget()
    }

    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_GET_NUM_ENTRY)
    }

    private fun handleRequest(target: T) {
        myWordDatabase ?: return
        val category = mRequestMap[target]
        category?.let {
            // The query runs on the background thread and changes the shared Category object in
            // place before delivery.
            category.numEntry =  myWordDatabase.getNumEntry(category.id, category.server_key)
            mResponseHandler.post(object : Runnable {
                override fun run() {
                    // This is a reference check: a newer category object for the same target makes
                    // this stale result be skipped.
                    if (mRequestMap[target] !== category) return
                    mRequestMap.remove(target)
                    mThumbnailListener?.onThumbnailed(target, category)
                }
            })
        } ?: run {
            // There is no category for the target, so any stale key is cleared and nothing is
            // posted.
            mRequestMap.remove(target)
        }
    }

    companion object {
        private var TAG = "HandlerThreadGetNumEntry"
        private var MESSAGE_GET_NUM_ENTRY = 9
    }
}
