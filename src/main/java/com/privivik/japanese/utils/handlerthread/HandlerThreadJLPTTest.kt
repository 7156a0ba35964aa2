/*
 * Loads JLPT test data from MyWordDatabase on a background looper and delivers it through
 * mResponseHandler. queueThumbnail records the DataTest for a target and posts a message, and a
 * null DataTest cancels the target instead. On the looper, handleRequest passes the stored
 * DataTest to getDataTest and posts a runnable. That runnable calls the listener only when the map
 * still holds the very object getDataTest returned. As in the other helper threads, nothing is
 * sent until onLooperPrepared has created the request handler.
 */
package com.privivik.japanese.utils.handlerthread

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.jlpttest.model.DataTest
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.utils.MyHandlerMessage
import java.text.ParseException
import java.util.concurrent.ConcurrentHashMap

class HandlerThreadJLPTTest<T>(private val mResponseHandler: Handler, context: Context) : HandlerThread(
        TAG) {
    private var mThumbnailListener: ThumbnailListener<in T>? = null
    private var mRequestHandler: Handler? = null
    private val mRequestMap = ConcurrentHashMap<T, DataTest>()
    private val myWordDatabase: MyWordDatabase? = MyWordDatabase.getInstance(context)

    interface ThumbnailListener<T> {
        fun onThumbnailed(target: T, dataTest: DataTest)
    }

    fun setThumbnailListener(listener: ThumbnailListener<in T>) {
        mThumbnailListener = listener
    }

    override fun onLooperPrepared() {
        mRequestHandler = MyHandlerMessage(object : MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_DOWNLOAD) {
                    val target = message.obj as T
                    try {
                        // A ParseException is printed and swallowed, so the target receives no
                        // result.
                        handleRequest(target)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    fun queueThumbnail(target: T, url: DataTest?) {
        if (url == null) {
            // Removing the entry cancels any message still queued for this target, since
            // handleRequest will find no DataTest.
            mRequestMap.remove(target)
        } else {
            // A later call for the same target replaces this entry, so a pending message loads the
            // newest DataTest.
            mRequestMap[target] = url
            mRequestHandler?.obtainMessage(MESSAGE_DOWNLOAD, target)?.sendToTarget()
        }
    }

    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_DOWNLOAD)
    }

    private fun handleRequest(target: T) {
        myWordDatabase ?: return
        // If the target was cancelled after its message was sent, the request is skipped.
        val dataTest = mRequestMap[target] ?: return
        // The database read runs on this background thread.
        val data = myWordDatabase.getDataTest(dataTest)
        mResponseHandler.post(object : Runnable {
            override fun run() {
                // The check compares references with the object returned by getDataTest, not with
                // the queued dataTest. The listener runs only if the map holds that exact
                // instance.
                if (mRequestMap[target] !== data) return
                mRequestMap.remove(target)
                mThumbnailListener?.onThumbnailed(target, data)
            }
        })
    }

    companion object {
        private var TAG = "HandlerThreadJLPTTest"
        private const val MESSAGE_DOWNLOAD = 0
    }
}
