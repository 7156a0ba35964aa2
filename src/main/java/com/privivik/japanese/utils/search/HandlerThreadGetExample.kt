/*
 * Loads examples from the local database for a list of example ids on a background looper thread,
 * and returns them on mResponseHandler's thread. mRequestMap keeps the latest ids string for each
 * target, and messages carry only the target. A result is delivered only if the target's ids still
 * match once quotes are stripped. Ids that fail to parse, or parse to null, remove the entry so
 * that nothing is delivered.
 */
package com.privivik.japanese.utils.search

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.utils.MyHandlerMessage
import java.util.concurrent.ConcurrentHashMap

class HandlerThreadGetExample<T : Any>(
    private val mResponseHandler: Handler, val context: Context
) : HandlerThread("HandlerThreadExample") {

    private val MESSAGE_EXAMPLE = 4
    private val mRequestMap = ConcurrentHashMap<T, String?>()
    private var mRequestHandler: Handler? = null
    var mHandlerListener: HandlerExampleListener<T>? = null

    @SuppressLint("HandlerLeak")
    override fun onLooperPrepared() {
        mRequestHandler = MyHandlerMessage(object : MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_EXAMPLE) {
                    @Suppress("UNCHECKED_CAST")
                    val target = message.obj as T
                    handleRequest(target)
                }
            }

        })
    }

    /**
     * Null ids cancel any pending delivery for the target.
     */
    fun queueGetExample(target: T, ids: String?) {
        if (ids == null) {
            mRequestMap.remove(target)
        } else {
            mRequestMap[target] = ids
            // No message is sent until onLooperPrepared has created mRequestHandler; the map entry
            // is still recorded.
            mRequestHandler?.obtainMessage(MESSAGE_EXAMPLE, target)?.sendToTarget()
        }
    }

    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_EXAMPLE)
    }

    fun release() {
        mRequestHandler?.removeMessages(MESSAGE_EXAMPLE)
        mHandlerListener = null
        quit()
    }

    private fun handleRequest(target: T?) {
        if (target == null) return
        val ids = mRequestMap[target]
        // An empty string is neither loaded nor removed, so its entry stays in the map.
        if (ids != null && ids.isNotEmpty()) {
            try {
                // Quotes are stripped so that quoted numbers parse as well: ["3","7"] becomes
                // [3,7] and parses to the list 3, 7.
                val idsTemp =
                    if (ids.contains("\"")) ids.replace("\"", "") else ids
                val idsObject = Gson().fromJson<List<Int>>(
                    idsTemp, object : TypeToken<List<Int>>() {}.type
                )
                if (idsObject != null) {
                    val examples = MyDatabase.getInstance(context).getListExampleByListId(idsObject)
                    mResponseHandler.post(object : Runnable {
                        override fun run() {
                            val currentIds = mRequestMap[target]
                            // The stored ids may still carry quotes, so they are stripped before
                            // being compared with idsTemp. The listener receives the stripped
                            // form.
                            if (currentIds != null && currentIds.replace("\"", "") == idsTemp) {
                                mRequestMap.remove(target)
                                mHandlerListener?.onGetExampleSuccess(target, examples, idsTemp)
                            }
                        }
                    })
                } else {
                    mRequestMap.remove(target)
                }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                mRequestMap.remove(target)
            }
        }
    }

    interface HandlerExampleListener<in T : Any> {
        fun onGetExampleSuccess(target: T, examples: List<Example>, ids: String)
    }
}
