/*
 * Fetches user contributions for a word from a remote dictionary API on a background looper
 * thread, and hands them back on the thread behind mResponseHandler. Callers start the thread, set
 * mHandlerListener and call queueGetContribute. Messages carry only the target, while mRequestMap
 * holds the latest word for it, so a target queued again with another word is served with the
 * newer one. A result is delivered only if the target still maps to a word with the same id, which
 * drops stale replies.
 */
package com.privivik.japanese.utils.search

import android.annotation.SuppressLint
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.MessageCallback
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.ListContributeJsonObject
import com.privivik.japanese.utils.Logger
import com.privivik.japanese.utils.MyHandlerMessage
import com.privivik.japanese.utils.PreferencesHelper
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class HandlerThreadGetContribute<T : Any>(
    private val preferencesHelper: PreferencesHelper, private val mResponseHandler: Handler
) : HandlerThread("HandlerThreadGetContribute") {

    private val MESSAGE_CONTRIBUTE = 5
    private val mRequestMap = ConcurrentHashMap<T, Word>()
    private val okHttpClient = Logger.getLogging()
    /**
     * This is set in onLooperPrepared, so it stays null until the looper runs. Queue calls made
     * before then only record the word and send no message.
     */
    private var mRequestHandler: Handler? = null
    var mHandlerListener: HandlerContributeListener<T>? = null

    @SuppressLint("HandlerLeak")
    override fun onLooperPrepared() {
        mRequestHandler = MyHandlerMessage(object: MessageCallback {
            override fun execute(message: Message) {
                if (message.what == MESSAGE_CONTRIBUTE) {
                    @Suppress("UNCHECKED_CAST")
                    val target = message.obj as T
                    handleRequest(target)
                }
            }

        })
    }

    /**
     * Passing null cancels the request: with the entry removed, any reply already in flight fails
     * the id check and is dropped.
     */
    fun queueGetContribute(target: T, word: Word?) {
        if (word == null) {
            mRequestMap.remove(target)
        } else {
            mRequestMap[target] = word
            mRequestHandler?.obtainMessage(MESSAGE_CONTRIBUTE, target)?.sendToTarget()
        }
    }

    /**
     * Only pending messages are removed. Entries in mRequestMap stay, so a reply already being
     * fetched can still be delivered.
     */
    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_CONTRIBUTE)
    }

    /**
     * After this, a result that was already posted still runs, but finds mHandlerListener null and
     * does nothing.
     */
    fun release() {
        mRequestHandler?.removeMessages(MESSAGE_CONTRIBUTE)
        mHandlerListener = null
        quit()
    }

    private fun handleRequest(target: T?) {
        if (target == null) return
        val word = mRequestMap[target]
        if (word != null) {
            // The dictionary name sent to the API is picked by isJaVi.
            val dict = if (word.isJaVi) MyDatabase.jaViName else MyDatabase.viJaName
            val contributes = getContribute(word.id, dict)
            // A failed fetch sends nothing back and leaves the entry in mRequestMap until it is
            // replaced or removed.
            if (contributes != null) {
                mResponseHandler.post(object : Runnable {
                    override fun run() {
                        // This runs on the response thread. Comparing ids guards against the
                        // target having been queued again with a different word while the request
                        // was in flight.
                        val currentWord = mRequestMap[target]
                        if (currentWord != null && currentWord.id == word.id) {
                            mRequestMap.remove(target)
                            mHandlerListener?.onGetSuccess(target, contributes)
                        }
                    }
                })
            }
        }
    }

    /**
     * Returns the parsed reply, or null if the body is missing or the call or parsing throws
     * IOException or JsonSyntaxException.
     */
    private fun getContribute(id: Int, dict: String): ListContributeJsonObject? {
        val token = preferencesHelper.minderToken
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            if (token.isBlank()) {
                "{\"wordId\": $id, \"type\": \"word\", \"dict\": \"$dict\"}"
            } else {
                "{\"wordId\": $id, \"type\": \"word\", \"dict\": \"$dict\", \"token\": \"$token\"}"
            }
        )
        val request =
            Request.Builder().url("https://api.dictionary.example/api/get-mean").post(body).addHeader("Content-Type", "application/json")
                .build()
        try {
            val response = okHttpClient.newCall(request).execute()
            val jsObj = response.body()?.string()
            if (jsObj != null) {
                return Gson().fromJson(jsObj, ListContributeJsonObject::class.java)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        return null
    }

    interface HandlerContributeListener<in T : Any> {
        fun onGetSuccess(target: T, contributes: ListContributeJsonObject)
    }
}
